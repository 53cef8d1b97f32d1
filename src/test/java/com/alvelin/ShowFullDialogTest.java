/*
 * Tests the ad dialog against the local server. The click dialog opens at once with a wait bar
 * that gives way to the image. The full-screen ad opens only after its image loads, counts down,
 * and reports impression and click through the adapter. Child indexes used below follow the
 * dialog's layout order.
 */
package com.alvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvelin.adapters.FractalAdapter;
import com.alvelin.obj.Ftad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowFullDialogTest {
	AdServer server;
	Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.server.stop(0);
		// pngSize is static, so it is reset to keep one test's value from leaking into the next.
		AlveLinManager.pngSize = 0;
	}

	/**
	 * The content frame's first child is the dialog's own layout root.
	 */
	static ViewGroup content(ShowFullDialog showFullDialog) {
		ViewGroup root = (ViewGroup) showFullDialog.dialog.findViewById(android.R.id.content);
		return (ViewGroup) root.getChildAt(0);
	}

	static Callable<Boolean> opened(final ShowFullDialog showFullDialog) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return showFullDialog.getDialogIsOpened();
			}
		};
	}

	Callable<Boolean> received(final String path) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return server.paths.contains(path);
			}
		};
	}

	static Callable<Boolean> reads(final TextView text, final String expected) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text.getText().toString());
			}
		};
	}

	@Test
	public void clickDialogShowsImageOnceLoaded() throws Exception {
		ShowFullDialog showFullDialog = new ShowFullDialog(activity);
		showFullDialog.showClickDialog(server.url("/ad.png"));
		assertTrue(showFullDialog.getDialogIsOpened());
		// In the click dialog the wait bar is child 0 and the image child 1; the image stays
		// hidden until the bitmap is set.
		final View waitbar = content(showFullDialog).getChildAt(0);
		final ImageView image = (ImageView) content(showFullDialog).getChildAt(1);
		assertEquals(View.VISIBLE, waitbar.getVisibility());
		assertEquals(View.GONE, image.getVisibility());

		assertTrue(AdServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.getVisibility() == View.VISIBLE;
			}
		}, 5000));
		assertEquals(View.GONE, waitbar.getVisibility());
		assertNotNull(image.getDrawable());
	}

	@Test
	public void fullAdCountsDownAndReportsImpressionAndClick() throws Exception {
		Ftad ad = new Ftad();
		ad.setBeacon(server.url("/beacon"));
		ad.setAdclickurl1(server.url("/click"));
		ShowFullDialog showFullDialog = new ShowFullDialog(activity);
		showFullDialog.showFullAdDialog(server.url("/ad.png"), "3", new FractalAdapter(ad));
		// Unlike the click dialog, the full ad is not open right away; it opens once its image has
		// loaded.
		assertFalse(showFullDialog.getDialogIsOpened());

		assertTrue(AdServer.waitFor(opened(showFullDialog), 5000));
		ImageView image = (ImageView) content(showFullDialog).getChildAt(0);
		TextView text = (TextView) content(showFullDialog).getChildAt(1);
		assertNotNull(image.getDrawable());
		// With a countdown of "3" the text first reads 3 seconds, then 2 a second later.
		assertTrue(AdServer.waitFor(reads(text, "广告剩余3秒"), 5000));
		assertTrue(AdServer.waitFor(reads(text, "广告剩余2秒"), 5000));
		// The impression beacon is sent after opening, but no click report yet.
		assertTrue(AdServer.waitFor(received("/beacon"), 5000));
		assertFalse(server.paths.contains("/click"));

		image.performClick();
		assertTrue(AdServer.waitFor(received("/click"), 5000));
		// Clicking sends the click report without sending the impression a second time.
		assertEquals(1, Collections.frequency(server.paths, "/beacon"));
	}

	@Test
	public void withoutAdapterReportsNothingAndCloseButtonBySize() throws Exception {
		ShowFullDialog showFullDialog = new ShowFullDialog(activity);
		// Closing a dialog that was never shown is allowed and leaves it closed.
		showFullDialog.closeDialog();
		assertFalse(showFullDialog.getDialogIsOpened());

		AlveLinManager.pngSize = 3;
		showFullDialog.showFullAdDialog(server.url("/ad.png"), "0", null);
		assertTrue(AdServer.waitFor(opened(showFullDialog), 5000));
		// Clicking the image with no adapter must not send any report.
		content(showFullDialog).getChildAt(0).performClick();
		View close = content(showFullDialog).getChildAt(2);
		// pngSize 3 selects the larger close image, 36 pixels wide against 24 for the default.
		assertEquals(36, close.getBackground().getIntrinsicWidth());
		close.performClick();
		assertFalse(showFullDialog.getDialogIsOpened());
		// The pause gives any stray background report time to reach the server before asserting
		// that only the image was requested.
		Thread.sleep(300);
		assertEquals(Collections.singletonList("/ad.png"), server.paths);

		AlveLinManager.pngSize = 0;
		ShowFullDialog small = new ShowFullDialog(activity);
		small.showFullAdDialog(server.url("/ad.png"), "0", null);
		assertEquals(24, content(small).getChildAt(2).getBackground().getIntrinsicWidth());
	}
}
