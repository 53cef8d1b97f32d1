/*
 * Downloads bitmaps over HTTP on a pool of five threads and keeps each one under its URL through a
 * soft reference. loadBitmap returns a cached bitmap at once while the collector still holds it.
 * Otherwise it submits a download and returns null, and the callback later receives the decoded
 * bitmap, or null, through handler. Decoding reads through PatchInputStream so that skip calls
 * advance the full amount asked.
 */
package com.alvelin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.alvelin.util.AlveLinUtil;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 使用软引用模式加载bitmap，避免重复下载
 * 
 */
public class AsyncImageBitmapLoader {
	/**
	 * Keyed by image URL. A soft reference lets the garbage collector drop a bitmap under memory
	 * pressure; after that, get() returns null and the image is downloaded again.
	 */
	public Map<String, SoftReference<Bitmap>> imageCacheBitmap = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * 下载图片的线程池
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the loader, and
	 * callbacks posted here run on that thread.
	 */
	final Handler handler = new Handler();
	/**
	 * 加载bitmap
	 * 
	 * @param imageUrl
	 *            图片url
	 * @param callback
	 *            获得图片回调
	 * @return 缓存中的图片，没有则返回null
	 */
	public Bitmap loadBitmap(final String imageUrl,
			final ImageBitmapCallback callback) {
		if (imageCacheBitmap.containsKey(imageUrl)) {// 判断是否存在已获取的图片
			SoftReference<Bitmap> softReference = imageCacheBitmap
					.get(imageUrl);
			// The reference may already be cleared; then control falls through to a new download.
			if (softReference.get() != null) {
				return softReference.get();
			}
		} else {
			imageCacheBitmap.remove(imageUrl);
		}
		// 在线程池中下载图片，完成后在主线程回调
		executorService.submit(new Runnable() {
			public void run() {
				// Runs on a pool thread. A failed download gives null, which is still cached and
				// still passed to the callback.
				final Bitmap bitmap = loadImageBitmapFromUrl(imageUrl);
				imageCacheBitmap.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				handler.post(new Runnable() {
					public void run() {
						callback.imageBitmapLoaded(bitmap);
					}
				});
			}
		});
		return null;

	}

	/**
	 * Opens the connection, decodes the body in one pass, then closes the streams. Any exception
	 * is logged and turns into null, and BitmapFactory itself returns null for data it cannot
	 * decode.
	 */
	protected Bitmap loadImageBitmapFromUrl(String imageUrl) {
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
	    	BufferedInputStream bis = new BufferedInputStream(is);
			  Bitmap bmSrc = BitmapFactory.decodeStream(new PatchInputStream(bis));
			  
			  bis.close();
			 is.close();
			
			conn.disconnect();
			return bmSrc;
		} catch (Exception e) {
			Log.e(AlveLinUtil.ALVELIN,
					"AsyncImageBitmapLoader loader bitmap err", e);

			return null;
		}

	}

	/**
	 * 保证skip跳过请求的全部字节，避免网络流解码失败
	 */
	class PatchInputStream extends FilterInputStream {

		PatchInputStream(InputStream in) {
			super(in);
		}

		/**
		 * Calls the wrapped skip until n bytes are passed; when it skips nothing, one byte is read
		 * to tell a stall from end of stream. Example: n=100, skip gives 60, then 0, read returns
		 * a byte (61), then skip gives 39 (100). Returns less than n only at end of stream.
		 */
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break;
					}
					bytesSkipped = 1;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * 回调页面
	 *
	 */
	public interface ImageBitmapCallback  {

		/**
		 * Runs on the handler's thread with the bitmap, or null when download or decoding failed.
		 */
		void imageBitmapLoaded(Bitmap bmp);
	}

}
