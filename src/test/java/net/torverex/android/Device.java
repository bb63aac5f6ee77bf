package net.torverex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.fenmeto.jni.vsapi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does a phone's part for the app under Robolectric: mounted storage, a connected network, an
 * orientation sensor, and running the services and activities the app starts, with the main
 * looper (and its delays) and the background tasks.
 */
public class Device {

	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	public final List<Service> services = new ArrayList<Service>();

	public Device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		// In native graphics the JVM aborts when its first picture is read from a file on a background
		// thread: read one here, on the main thread.
		BitmapFactory.decodeFile("res/drawable/p1.png");
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Connects to the server stand-in as VsapiServer does (signed out, a fresh store and session). */
	public static void connect(Activity activity) {
		ProjectConfig.setEnvironment(ProjectConfig.Environment.formal);
		ProjectConfig.setProject(ProjectConfig.Project.torverex);
		vsapi.uUserID = 0;
		vsapi.uUserNumber = 0;
		vsapi.sName = null;
		vsapi.sPortrait = null;
		new vsapi(activity, ProjectConfig.getServer()).run();
	}

	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/** The activity on top: the last one started that is not finishing. */
	public Activity front() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper in steps of 100 ms of the app's clock, lets background threads work, and
	 * brings up what the app starts, until nothing new happened for quietMillis of real time, at
	 * most maxMillis.
	 */
	public Activity settle(long quietMillis, long maxMillis) {
		ShadowApplication shadowApp = shadowOf(app());
		long start = System.nanoTime() / 1000000L, lastChange = start;
		while (true) {
			long now = System.nanoTime() / 1000000L;
			if (now - lastChange > quietMillis || now - start > maxMillis) {
				return front();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent intent = shadowApp.getNextStartedService();
			if (intent != null) {
				startService(intent);
				lastChange = now;
			}
			intent = shadowApp.getNextStartedActivity();
			if (intent != null) {
				openActivity(intent);
				lastChange = now;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return front();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void openActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app().getPackageName())) {
			return;
		}
		Activity previous = front();
		try {
			start((Class<? extends Activity>) Class.forName(component.getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() == previous && previous.isFinishing()) {
				c.pause().stop().destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts shown on the screen of the activity, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
