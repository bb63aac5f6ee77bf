/*
 * Launches StartActivity as a launcher would and advances the main looper in 100 ms steps while
 * background work runs, until the next activity starts. A launch without a session connects, opens
 * LeadPageActivity and starts the service, then downloads a start picture. A later launch opens
 * MainActivity and shows that picture. Pressing Back during the splash starts nothing. The guide's
 * pages are swiped by synthetic touch events.
 */
package net.torverex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenmeto.jni.vsapi;

import java.io.File;
import java.time.Duration;

import net.torverex.android.service.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start screen and the guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunOpensGuideLaterRunsMainWithDownloadedPicture() throws Exception {
		Device device = new Device();
		// Without a session the start must connect first; the assert after launch shows one was
		// set.
		vsapi.sSession = null;
		assertEquals(LeadPageActivity.class.getName(), launch(device));
		assertNotNull(vsapi.sSession);
		assertEquals(service.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
		// the start picture of content 77091 is downloaded for the next start
		for (int i = 0; i < 100 && !"3301".equals(vsapi.getString("status", "aFileId", "")); i++)
			idle(100);
		assertTrue(new File(vsapi.sHomeDir + "/startpicture/0.jpg").length() > 0);

		assertEquals(MainActivity.class.getName(), launch(device));
		// activities.get(1) is the second StartActivity, whose logo background is now a bitmap
		// from the downloaded file.
		View logo = device.activities.get(1).get().findViewById(R.id.ImageView_logo);
		assertTrue(logo.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void backDuringSplashOpensNothing() throws Exception {
		Device device = new Device();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(Device.app(), StartActivity.class.getName());
		// Back while connecting, then Back once connected: the service still starts, nothing opens
		for (int round = 0; round < 2; round++) {
			vsapi.sSession = null;
			// Pops any service starts left from before, so the peek below sees only this round's
			// start.
			while (shadowOf(Device.app()).getNextStartedService() != null)
				;
			StartActivity start = device.start(StartActivity.class, intent);
			for (int step = round; step < 3; step++) {
				if (step == 1) {
					start.onBackPressed();
					// activities.get(round) is this round's StartActivity, torn down as Back would
					// do.
					device.activities.get(round).pause().stop().destroy();
				}
				for (int i = 0; i < (step == 2 ? 40 : 100) && (step == 2 || shadowOf(Device.app()).peekNextStartedService() == null); i++)
					idle(100);
			}
			// peek leaves the queue as it is and only checks that no activity start was recorded.
			assertNull(shadowOf(Device.app()).peekNextStartedActivity());
		}
	}

	/** Answers the activity the launcher activity opens, not before MIN_START_TIME. */
	private static String launch(Device device) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(Device.app(), StartActivity.class.getName());
		// idleFor moves the looper clock, so the 3000 ms check measures looper time, not real
		// time.
		long t0 = SystemClock.uptimeMillis();
		StartActivity start = device.start(StartActivity.class, intent);
		// Gives up after 150 steps, about 15 s of looper time.
		for (int i = 0; i < 150 && shadowOf(Device.app()).peekNextStartedActivity() == null; i++)
			idle(100);
		assertTrue(SystemClock.uptimeMillis() - t0 >= 3000);
		assertTrue(start.isFinishing());
		return shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName();
	}

	private static void idle(long ms) throws InterruptedException {
		// idleFor advances the clock and runs due tasks, and the real sleep gives background
		// threads time to post results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(20);
	}

	@Test
	public void guideSwipesThreePagesAndOpensMain() throws Exception {
		LeadPageActivity lead = new Device().start(LeadPageActivity.class, new Intent(Device.app(), LeadPageActivity.class));
		ViewGroup pages = (ViewGroup) lead.findViewById(R.id.ScrollLayout);
		ViewGroup dots = (ViewGroup) lead.findViewById(R.id.llayout);
		int width = pages.getWidth();
		// Expected pages after each swipe: forward to 1, to 2, forward again stays at 2 (the last
		// page), back at i == 3 to 1, then forward to 2.
		int[] to = { 1, 2, 2, 1, 2 };
		for (int i = -1; i < to.length; i++) {
			if (i >= 0)
				swipe(pages, width * (i == 3 ? 0.2f : 0.8f), width * (i == 3 ? 0.8f : 0.2f));
			int page = i < 0 ? 0 : to[i];
			assertEquals(page * width, pages.getScrollX());
			for (int d = 0; d < 3; d++)
				assertEquals(d != page, dots.getChildAt(d).isEnabled());
		}
		// The third page's button opens MainActivity and finishes the guide.
		pages.getChildAt(2).findViewById(R.id.btn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(lead).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lead.isFinishing());
	}

	/** A quick finger stroke from x0 to x1, then the display draws frames while the page slides. */
	private static void swipe(View view, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * Math.min(i, 4) / 4, 100, 0));
		View screen = view.getRootView();
		// Drawing the root at each of 16 steps of 25 ms lets the pages' scroll advance, 400 ms in
		// all.
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 16; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			screen.draw(new Canvas(frame));
		}
	}
}
