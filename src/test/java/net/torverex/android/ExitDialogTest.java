/*
 * Drives the exit dialog against a running location service and a connected Device, tapping its
 * buttons and idling the main looper after each step. Cancel on a fresh dialog only dismisses it.
 * OK keeps the dialog on screen with a waiting message, clears vsapi.sSession, stops the service
 * and posts message 1000. The dialog's private handler is replaced by reflection after show() and
 * before the OK tap, so what it posts can be read back.
 */
package net.torverex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenmeto.jni.vsapi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.service.service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The exit dialog, up to the message that would end the process. */
@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

	@After
	public void tearDown() {
		// service.isstop is static and shared by every test in the JVM, so it goes back to the
		// false value this test sets before starting.
		service.isstop = false;
	}

	/**
	 * Idles the main looper so the show is processed, then checks the title and that the window is
	 * attached before returning the dialog.
	 */
	private static AlertDialog show(ExitDialog exit) {
		exit.show();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("景区导游1.0", shadowOf(dlg).getTitle().toString());
		assertTrue(dlg.getWindow().getDecorView().isAttachedToWindow());
		return dlg;
	}

	/**
	 * Takes an AlertDialog.BUTTON_* constant and idles afterwards, so the click handler and
	 * anything it posts to the main looper run before the caller's next assertion.
	 */
	private static void tap(AlertDialog dlg, int which) {
		dlg.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancelClosesExitStopsSessionAndServiceAndSavesPosition() throws Exception {
		new Device();
		// location.position is a system property the service reads; clearing it means the service
		// starts with no supplied position.
		System.clearProperty("location.position");
		service.isstop = false;
		service.myLocation = new MyLocation();
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		Device.connect(main);
		ServiceController<service> locService = Robolectric.buildService(service.class, new Intent(main, service.class))
				.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// The first dialog checks that Cancel dismisses the window while the session is left in
		// place.
		AlertDialog dlg = show(new ExitDialog(main));
		tap(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dlg.getWindow().getDecorView().isAttachedToWindow());
		assertNotNull(vsapi.sSession);

		ExitDialog exit = new ExitDialog(main);
		dlg = show(exit);
		// the message that finishes and ends the process is only recorded here
		final List<Integer> messages = new ArrayList<Integer>();
		// The handler must be swapped before the OK tap, because the message is posted by the work
		// that tap starts.
		Field handler = ExitDialog.class.getDeclaredField("handler");
		handler.setAccessible(true);
		handler.set(exit, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		tap(dlg, AlertDialog.BUTTON_POSITIVE);
		// The message can arrive after the click returns, so this polls up to 100 rounds of 20 ms
		// (about 2 s), idling the looper each round and stopping at the first message.
		for (int i = 0; i < 100 && messages.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[1000]", messages.toString());
		assertNull(vsapi.sSession);
		assertEquals("正在退出，请稍候…", shadowOf(dlg).getMessage().toString());
		// Once exiting has begun, Cancel no longer dismisses: the window stays attached.
		tap(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(dlg.getWindow().getDecorView().isAttachedToWindow());

		// The stop request reached the service component started above.
		assertEquals(service.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
		// After the service is destroyed, the stored latitude, longitude and address strings are
		// read back joined with commas.
		locService.destroy();
		assertEquals("23.1291,113.2644,广东省广州市越秀区中山四路", vsapi.getString(null, "latitude", "") + "," + vsapi.getString(null, "longitude", "")
				+ "," + vsapi.getString(null, "address", ""));
	}
}
