/*
 * Builds full-screen dialogs entirely in code. showClickDialog shows an image behind a spinner
 * until it arrives. showFullAdDialog shows an image with a countdown label and a close button, and
 * reports impressions and clicks to a FractalAdapter. Both create a fresh AsyncImageBitmapLoader
 * and handle the cached and downloaded cases in the same way. The countdown runs on a Timer thread
 * and passes each remaining second to handler, which updates text on the thread that built this
 * object. dialog and text are shared fields, so each call replaces the previous ones.
 */
package com.alvelin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvelin.AsyncImageBitmapLoader.ImageBitmapCallback;
import com.alvelin.adapters.FractalAdapter;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ShowFullDialog {
    
    Dialog dialog = null;

    Context context;

    TextView text;

    /**
     * Shared by every countdown this object starts; a countdown's task cancels it once the task
     * has sent 0.
     */
    Timer timer = new Timer();

    /**
     * Messages are sent from the Timer thread, but this handler runs them on the constructing
     * thread, where the label may be changed; arg1 holds the seconds left.
     */
    public Handler handler = new Handler() {

	public void handleMessage(Message msg) {

	    // text stays null until showFullAdDialog has built the label.
	    if (text != null) {

		text.setText(String.format("广告剩余%s秒", msg.arg1));

	    }

	}

    };

    public ShowFullDialog(Context context) {
	this.context = context;
    }


    /**
     * Does nothing before any dialog is built or once it is no longer showing.
     */
    public void closeDialog() {

	if (dialog != null) {

	    if (getDialogIsOpened()) {
		dialog.cancel();
	    }

	}

    }

    public boolean getDialogIsOpened() {
	if (dialog != null) {
	    return dialog.isShowing();
	}
	return false;
    }

    /**
     * Shows the dialog at once with a centred spinner; the image view stays GONE until a bitmap is
     * set.
     */
    public void showClickDialog(final String url) {
	
	dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	
	FrameLayout frameLayout = new FrameLayout(context);
	
	final ProgressBar waitbar = new ProgressBar(context);
	
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	
	params.gravity = Gravity.CENTER;
	
	frameLayout.addView(waitbar, params);
	
	final ImageView view = new ImageView(context);
	
	frameLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	view.setVisibility(View.GONE);
    
	view.setScaleType(ScaleType.FIT_XY);
    
	AsyncImageBitmapLoader imageLoader = new AsyncImageBitmapLoader();

	// The loader is new here, so its cache is empty and this returns null; the callback then fills
	// the view. A null bitmap leaves the spinner running.
	Bitmap imageViewBitmap = imageLoader.loadBitmap(url, new ImageBitmapCallback() {

	    @Override
	    public void imageBitmapLoaded(Bitmap bmp) {
		if (bmp != null) {
	    view.setImageBitmap(bmp);
	    view.setVisibility(View.VISIBLE);
		    waitbar.setVisibility(View.GONE);
		}
	    }
	});

	if (imageViewBitmap != null) {
	    view.setImageBitmap(imageViewBitmap);
	    view.setVisibility(View.VISIBLE);
	    waitbar.setVisibility(View.GONE);
	}

	dialog.setContentView(frameLayout);
	dialog.show();
    }

    /**
     * Unlike showClickDialog, the dialog appears only once a bitmap is in hand, and only then do
     * the countdown and the impression report start; a failed download leaves it hidden.
     */
    public void showFullAdDialog(final String iconUrl, final String showTime,
	    final FractalAdapter fractalAdapter) {
	
	// showTime must be a decimal integer, or parseInt throws NumberFormatException before anything
	// is built.
	final int time = Integer.parseInt(showTime);
	
	dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	
	FrameLayout frameLayout = new FrameLayout(context);
	
	final ImageView view = new ImageView(context);
	
	view.setScaleType(ScaleType.FIT_XY);
	
	// Tapping the image reports a click and leaves the dialog open.
	view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (fractalAdapter != null) {
					fractalAdapter.sendClick();
				}
				
			}
	});
	
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	
	params.gravity = Gravity.CENTER;
	
	frameLayout.addView(view, params);
	
	text = new TextView(context);
	
	text.setPadding(8, 5, 8, 5);
	
	// Alpha 127 of 255 gives a half-transparent black behind the countdown.
	text.setBackgroundColor(Color.argb(127, 0, 0, 0));
    
	text.setText("广告剩余0秒");

	FrameLayout.LayoutParams text_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    
	text_params.topMargin = 20;
	
	text_params.rightMargin = 10;
	
	text_params.gravity = Gravity.RIGHT;
 
	frameLayout.addView(text, text_params);

	Button btn_close = new Button(context);
	
	btn_close.setText("关闭");
	
	btn_close.setTextColor(Color.WHITE);
	
	InputStream in;
	
	// When pngSize equals 3 the _h image is loaded, otherwise the plain one; both come from the
	// classpath, not from Android resources.
	if (AlveLinManager.pngSize == 3) {
		in = getClass().getResourceAsStream("/com/alvelin/assets/adsmogo_ad_close_h.png");
        
	} else {
		in = getClass().getResourceAsStream("/com/alvelin/assets/adsmogo_ad_close.png");
        
	}
	
	btn_close.setBackgroundDrawable(new BitmapDrawable(in));

	btn_close.setPadding(8, 5, 8, 5);

	btn_close.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		
		closeDialog();
		
	    }

	});
	
	FrameLayout.LayoutParams bt_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	bt_params.gravity = Gravity.LEFT;
	bt_params.topMargin = 15;
	bt_params.leftMargin = 15;
	frameLayout.addView(btn_close, bt_params);
    
	dialog.setContentView(frameLayout);

	AsyncImageBitmapLoader imageLoader = new AsyncImageBitmapLoader();

	Bitmap imageViewBitmap = imageLoader.loadBitmap(iconUrl,
		new ImageBitmapCallback() {

		    @Override
		    public void imageBitmapLoaded(Bitmap bmp) {
			// Download path: runs later on the handler's thread, so the dialog is shown only after
			// the image is set.
			if (bmp != null && dialog != null) {
		    view.setImageBitmap(bmp);
		    dialog.show();
			    // Each tick sends count and then decrements it. With time=5 the label shows 5, 4,
			    // 3, 2, 1, 0 over five seconds, and the timer is cancelled right after 0 is sent.
			    timer.schedule(new TimerTask() {
	
	
				int count = time;
	
				@Override
				public void run() {
				    
				    Message msg = new Message();
	
				    msg.arg1 = count;
	
				    handler.sendMessage(msg);
	
				    count--;
				    
				    if (count < 0) {
	
					timer.cancel();
				
				    }
	
				}
	
			    }, 0, 1000);
	
			    if (fractalAdapter != null) {
	
				fractalAdapter.sendImp();
	
			    }
			}

		    }

		});

	// Cache-hit path, doing the callback's steps synchronously.
	if (imageViewBitmap != null && dialog != null) {
	    view.setImageBitmap(imageViewBitmap);
	    dialog.show();
	    if (timer != null) {
	    timer.schedule(new TimerTask() {


		int count = time;

		@Override
		public void run() {
		    
		    Message msg = new Message();

		    msg.arg1 = count;

		    handler.sendMessage(msg);

		    count--;
		    
		    if (count < 0) {

			timer.cancel();
		
		    }

		}

	    }, 0, 1000);
	    }

	    if (fractalAdapter != null) {

		fractalAdapter.sendImp();

	    }

	}

    }

}
