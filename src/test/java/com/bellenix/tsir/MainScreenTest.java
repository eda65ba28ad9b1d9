/*
 * Checks the main screen's first state, the dialogs shown without a network, and the two ways to
 * exit, each on a freshly launched Bluemd whose service AppTest has already made available for
 * binding.
 */
package com.bellenix.tsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The main screen, no network, and exit. */
public class MainScreenTest extends AppTest {

	/**
	 * RELAYS and INPUTS run in parallel: index i holds relay i+1's button and the input box of the
	 * same number.
	 */
	private static final int[] RELAYS = { R.id.relay1, R.id.relay2, R.id.relay3, R.id.relay4,
			R.id.relay5, R.id.relay6, R.id.relay7, R.id.relay8 };
	private static final int[] INPUTS = { R.id.cb1, R.id.cb2, R.id.cb3, R.id.cb4, R.id.cb5,
			R.id.cb6, R.id.cb7, R.id.cb8 };

	@Test
	public void mainScreenShowsTitleRelaysInputsTemperatureAndModeWithServiceBound() {
		Bluemd bluemd = launch();
		assertEquals("TinySine Electronics", text(bluemd, R.id.title_left_text));
		for (int i = 0; i < 8; i++) {
			assertEquals("Relay " + (i + 1), ((Button) bluemd.findViewById(RELAYS[i])).getText());
			assertFalse(bluemd.findViewById(INPUTS[i]).isSelected());
		}
		assertTrue(bluemd.findViewById(R.id.temp).isShown());
		assertFalse(((CheckBox) bluemd.findViewById(R.id.cb_mode)).isChecked());
		// Exactly one bound connection: the ATService1 binding set up in AppTest's @Before.
		assertEquals(1, shadowOf(bluemd.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void withoutNetworkStartRelayAndConfigureOfferTheNetworkSettings() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, the launch, a relay tap and menu Configure each show a new
		// dialog; its positive button must start the same wireless-settings action that
		// ToolHelper.setNetworkMethod uses.
		shadowOf(cm).setActiveNetworkInfo(null);
		Bluemd bluemd = launch();
		AlertDialog atStart = dialog();
		assertTrue(atStart.isShowing());
		press(atStart, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted(bluemd).getAction());

		click(bluemd, R.id.relay1);
		assertTrue(dialog() != atStart && dialog().isShowing());
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog afterRelay = dialog();
		shadowOf(bluemd).clickMenuItem(R.id.configure);
		assertTrue(dialog() != afterRelay && dialog().isShowing());
	}

	@Test
	public void menuExitEndsTheProcess() {
		Bluemd bluemd = launch();
		// The menu item with id preferences acts as Exit here: it must kill the process and finish
		// the activity.
		shadowOf(bluemd).clickMenuItem(R.id.preferences);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(bluemd.isFinishing());
	}

	@Test
	public void backAsksFirstNoStaysYesEnds() {
		Bluemd bluemd = launch();
		bluemd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = dialog();
		assertEquals("Do you exit program?", shadowOf(ask).getMessage());
		// No only closes the question, leaving the activity and process alive; Yes both finishes
		// and kills the process.
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertFalse(bluemd.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		bluemd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(bluemd.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
