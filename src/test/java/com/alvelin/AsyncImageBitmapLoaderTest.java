/*
 * Checks that the image loader fetches a bitmap once, hands it to the callback on the main thread
 * and serves later requests from its cache, and that a non-image body or a refused connection
 * yields a null callback.
 */
package com.alvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import com.alvelin.AsyncImageBitmapLoader.ImageBitmapCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncImageBitmapLoaderTest {
	AdServer server;
	final AsyncImageBitmapLoader loader = new AsyncImageBitmapLoader();
	final List<Bitmap> loaded = new ArrayList<Bitmap>();
	/**
	 * Records whether each callback ran on the main looper.
	 */
	final List<Boolean> onMainThread = new ArrayList<Boolean>();

	final ImageBitmapCallback callback = new ImageBitmapCallback() {
		@Override
		public void imageBitmapLoaded(Bitmap bmp) {
			loaded.add(bmp);
			onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
		}
	};

	final Callable<Boolean> called = new Callable<Boolean>() {
		public Boolean call() {
			return !loaded.isEmpty();
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
	}

	@After
	public void tearDown() {
		server.server.stop(0);
	}

	@Test
	public void loadsOnceThenServesFromCache() throws Exception {
		// A first request is not cached, so loadBitmap returns null and the bitmap arrives later
		// through the callback.
		assertNull(loader.loadBitmap(server.url("/ad.png"), callback));
		assertTrue(AdServer.waitFor(called, 5000));
		Bitmap bmp = loaded.get(0);
		assertEquals(36, bmp.getWidth());
		assertEquals(36, bmp.getHeight());
		assertTrue(onMainThread.get(0));

		// The second call returns the same instance synchronously, and the server saw a single
		// request, so nothing was downloaded again.
		assertSame(bmp, loader.loadBitmap(server.url("/ad.png"), callback));
		assertEquals(1, server.paths.size());
	}

	@Test
	public void badImageOrFailedDownloadCallsBackNull() throws Exception {
		loader.loadBitmap(server.url("/text"), callback);
		assertTrue(AdServer.waitFor(called, 5000));
		assertNull(loaded.get(0));

		loaded.clear();
		// Opening and then closing a socket yields a local port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		loader.loadBitmap("http://127.0.0.1:" + closed.getLocalPort() + "/ad.png", callback);
		assertTrue(AdServer.waitFor(called, 5000));
		assertNull(loaded.get(0));
	}
}
