package com.bellenix.tsir;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenix.io.ATService1;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.RelayBoard;

/**
 * Base of the tests: plays the host's part (the system binds the real ATService1), launches
 * Bluemd as Robolectric's launcher does, and runs the main looper as the system would while
 * waiting for the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Context app;
	protected ATService1 service;
	protected RelayBoard board;

	@Before
	public void bindServiceAsTheSystemDoes() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ATService1.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, ATService1.class), service.onBind(null));
	}

	@After
	public void stopAppThreads() throws Exception {
		service.stopService();
		// The app's polling and sending threads only end through their own Stop().
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("com.bellenix.tsir.")) {
				Method stop = t.getClass().getMethod("Stop");
				stop.setAccessible(true);
				stop.invoke(t);
			}
		}
		if (board != null) {
			board.close();
		}
	}

	protected ActivityController<Bluemd> controller;

	protected Bluemd launch() {
		controller = Robolectric.buildActivity(Bluemd.class).setup();
		idle();
		return controller.get();
	}

	/** Starts the board's stand-in, or uses the one that -Dboard.port names. */
	protected int boardPort(int inputs, int rawTemperature) throws Exception {
		if (Integer.getInteger("board.port") != null) {
			return Integer.getInteger("board.port");
		}
		board = new RelayBoard(0, inputs, rawTemperature);
		return board.getPort();
	}

	protected SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Each text the title's status side showed while connecting. */
	protected final List<String> titles = new ArrayList<String>();

	/** Launches Bluemd and connects it through menu Connect to the saved "name 127.0.0.1:port". */
	protected Bluemd connect(final String name, int port) throws Exception {
		prefs(Bluemd.PREFS_NAME).edit().putString("devices", name + " 127.0.0.1:" + port + ",").commit();
		final Bluemd bluemd = launch();
		((TextView) bluemd.findViewById(R.id.title_right_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				titles.add(s.toString());
			}
		});
		pickFirstSavedDevice(bluemd, name);
		return bluemd;
	}

	/** Menu Connect, then a tap on the first row of ListIPPorts, until connected to `name`. */
	protected static void pickFirstSavedDevice(final Bluemd bluemd, final String name) throws Exception {
		shadowOf(bluemd).clickMenuItem(R.id.connect);
		ListIPPorts list = started(bluemd, ListIPPorts.class);
		shadowOf((ListView) list.findViewById(R.id.listviewIP)).performItemClick(0);
		returnResult(bluemd, list);
		waitForTitle(bluemd, "connected to " + name);
	}

	/** Waits until the title's status side shows `title`. */
	protected static void waitForTitle(final Bluemd bluemd, final String title) throws Exception {
		waitFor(title, () -> text(bluemd, R.id.title_right_text).equals(title));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock going with real time, until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			if (condition.call()) {
				return;
			}
			Thread.sleep(5);
		}
		fail("timed out waiting for " + what);
	}

	/** Builds the activity that `from` started for a result, as the system would. */
	protected static <T extends Activity> T started(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		if (next == null || !next.intent.getComponent().getClassName().equals(type.getName())) {
			fail(type.getSimpleName() + " was not started");
		}
		T activity = Robolectric.buildActivity(type, next.intent).setup().get();
		idle();
		return activity;
	}

	/** Hands a finished activity's result back to the activity that started it. */
	protected static void returnResult(Activity parent, Activity child) {
		ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
