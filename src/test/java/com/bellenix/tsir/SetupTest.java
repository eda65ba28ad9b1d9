package com.bellenix.tsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.net.ServerSocket;
import java.util.Arrays;

/** Menu Configure, the Setting wizard and SettingConfig's command run. */
public class SetupTest extends AppTest {

	@Test
	public void wizardSendsTheTenCommandsWithItsValuesThenRetryAndFinish() throws Exception {
		SettingConfig.address = "127.0.0.1";
		SettingConfig.port = boardPort(0, 0);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Two scan results are set, so row 0 of the network list is "Home Net".
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home Net", "00:11:22:33:44:55", "", -50, 2412),
				ShadowScanResult.newInstance("Other", "00:11:22:33:44:66", "", -60, 2437)));
		Bluemd bluemd = launch();
		shadowOf(bluemd).clickMenuItem(R.id.configure);
		waitFor("the wizard", () -> shadowOf(bluemd).peekNextStartedActivityForResult() != null);
		Setting wizard = started(bluemd, Setting.class);
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.addDevicesViewPager);

		step(wizard.settingFragmentStepOne, "relays", R.id.next);
		assertEquals(1, pager.getCurrentItem());
		step(wizard.settingFragmentStepTwo, null, R.id.back);
		assertEquals(0, pager.getCurrentItem());
		// Going back to page one and forward again must keep page two's list working, so that a
		// tap fills its field.
		step(wizard.settingFragmentStepOne, null, R.id.next);
		ListView networks = (ListView) wizard.settingFragmentStepTwo.getView().findViewById(R.id.myListview);
		shadowOf(networks).performItemClick(0);
		assertEquals("Home Net", wizard.settingFragmentStepTwo.getEditTextString());
		step(wizard.settingFragmentStepTwo, null, R.id.next);
		step(wizard.settingFragmentStepThree, "my secret", R.id.next);
		assertEquals(3, pager.getCurrentItem());
		step(wizard.settingFragmentStepFour, "127.0.0.1", R.id.next);

		SettingConfig config = started(wizard, SettingConfig.class);
		// Backing out of all four pages finishes the wizard while the already started
		// SettingConfig keeps sending.
		step(wizard.settingFragmentStepFour, null, R.id.back);
		step(wizard.settingFragmentStepThree, null, R.id.back);
		step(wizard.settingFragmentStepTwo, null, R.id.back);
		step(wizard.settingFragmentStepOne, null, R.id.back);
		assertTrue(wizard.isFinishing());
		waitFor("reboot", () -> board.received.contains("reboot"));
		// Spaces in the SSID and passphrase are sent as '$': "Home Net" becomes "Home$Net" and "my
		// secret" becomes "my$secret".
		assertEquals(Arrays.asList("$$$", "set wlan ssid Home$Net", "set wlan phrase my$secret",
				"set wlan join 1", "set ip a 127.0.0.1", "set ip dhcp 0", "set sys printlvl 0",
				"set comm idle 20", "save", "reboot"), board.received);
		waitFor("the completion note", () -> text(config, R.id.textView).contains("Configuration is complete"));
		String log = text(config, R.id.textView);
		assertTrue(log, log.contains("Send:set wlan ssid Home$Net") && log.contains("Receive:AOK"));
		// Each reply is logged exactly: right after its line ending comes the next entry or the end.
		String[] replies = log.split("Receive:");
		// Element 0 is the text before the first reply, so the checks start at 1; each reply must
		// be one of the board's answers ending in CRLF, followed only by a Send entry, a newline
		// start or nothing.
		for (int i = 1; i < replies.length; i++) {
			assertTrue(replies[i], replies[i]
					.matches("(?s)(CMD|AOK|Storing in config|\\*Reboot\\*)\r\n(Send:.*|\n.*)?"));
		}

		click(config, R.id.Retry);
		// The first run fills indexes 0 to 9, so a "$$$" at index 10 marks the start of the retry,
		// and index 11 holds its first set command.
		waitFor("the commands again", () -> board.received.lastIndexOf("$$$") == 10
				&& board.received.size() > 11);
		assertEquals("set wlan ssid Home$Net", board.received.get(11));

		click(config, R.id.Finish);
		assertEquals("relays 127.0.0.1:2000,", prefs(Bluemd.PREFS_NAME).getString("devices", null));
		assertEquals("127.0.0.1", prefs("user_info").getString("ip", null));
		assertEquals(2000, prefs("user_info").getInt("port", 0));
		assertTrue(config.isFinishing());
		assertEquals("Home Net", shadowOf(config).getResultIntent().getStringExtra(SettingConfig.PREFERENCE_WIFI_SSID));
	}

	@Test
	public void aRecreatedWizardKeepsItsPagesAndValues() {
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class).setup();
		step(controller.get().settingFragmentStepOne, "relays", R.id.next);
		// recreate destroys and rebuilds the activity; the later pages and the name typed before
		// it must still reach SettingConfig's intent.
		Setting wizard = controller.recreate().get();
		idle();
		step(wizard.settingFragmentStepTwo, "Net", R.id.next);
		step(wizard.settingFragmentStepThree, "secret", R.id.next);
		step(wizard.settingFragmentStepFour, "127.0.0.1", R.id.next);
		assertEquals("relays", shadowOf(wizard).getNextStartedActivityForResult().intent.getStringExtra("name"));
	}

	@Test
	public void eachReplyIsLoggedAsReceivedAndDestroyEndsTheSenderAndUnbinds() throws Exception {
		SettingConfig.address = "127.0.0.1";
		SettingConfig.port = boardPort(0, 0);
		// These are the same extras the wizard passes, so SettingConfig runs without the wizard.
		Intent values = new Intent().putExtra("name", "relays").putExtra("WiFiName", "Net")
				.putExtra("WiFiPassword", "secret").putExtra("IP", "127.0.0.1");
		ActivityController<SettingConfig> controller = Robolectric.buildActivity(SettingConfig.class, values).setup();
		final SettingConfig config = controller.get();
		waitFor("the connection", () -> text(config, R.id.textView).contains("Connected:"));
		// The log lags behind the board: both replies arrive before either is shown.
		while (board.received.size() < 2) {
			Thread.sleep(5);
		}
		// Half a second after both commands arrive, one looper pass runs the posted log updates,
		// and each reply must then appear with its CRLF.
		Thread.sleep(500);
		idle();
		String log = text(config, R.id.textView);
		assertTrue(log, log.contains("Receive:CMD\r\n") && log.contains("Receive:AOK\r\n"));

		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		// Destroying must unbind the service and let sendThread end.
		waitFor("the sender to end", () -> !config.sendThread.isAlive());
	}

	@Test
	public void withNoScanResultsTheWizardOpensAndUsesTheTypedNetwork() throws Exception {
		SettingConfig.address = "127.0.0.1";
		SettingConfig.port = boardPort(0, 0);
		Bluemd bluemd = launch();
		shadowOf(bluemd).clickMenuItem(R.id.configure);
		waitFor("the wizard", () -> shadowOf(bluemd).peekNextStartedActivityForResult() != null);
		Setting wizard = started(bluemd, Setting.class);
		step(wizard.settingFragmentStepOne, "relays", R.id.next);
		// With no scan results set, the list is empty, so the typed "Typed Net" is used and sent
		// as "Typed$Net".
		step(wizard.settingFragmentStepTwo, "Typed Net", R.id.next);
		step(wizard.settingFragmentStepThree, "secret", R.id.next);
		step(wizard.settingFragmentStepFour, "127.0.0.1", R.id.next);
		started(wizard, SettingConfig.class);
		waitFor("the typed name", () -> board.received.contains("set wlan ssid Typed$Net"));
	}

	@Test
	public void unreachableBoardClosesTheWaitAndShowsTheErrorThenLeavesSettingMode() throws Exception {
		SettingConfig.address = "127.0.0.1";
		// The port comes from a server socket that is closed at once, so nothing listens there
		// when SettingConfig tries to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			SettingConfig.port = free.getLocalPort();
		}
		int port = boardPort(0, 0);
		prefs(Bluemd.PREFS_NAME).edit().putString("devices", "board 127.0.0.1:" + port + ",").commit();
		final Bluemd bluemd = launch();
		shadowOf(bluemd).clickMenuItem(R.id.configure);
		final Dialog waiting = ShadowDialog.getLatestDialog();
		// A ProgressDialog shows while connecting; the error dialog then takes its place, and the
		// waiting dialog must be gone.
		assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
		waitFor("the error", () -> dialog() != waiting && dialog().isShowing());
		assertEquals("Rangehood connect failed，Please try again", shadowOf(dialog()).getMessage());
		assertFalse(waiting.isShowing());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);

		// After OK, connecting to a saved device must still work, so the failed run leaves nothing
		// of setting mode behind.
		pickFirstSavedDevice(bluemd, "board");
	}

	/** Types into a wizard page's field, when given, and clicks one of its buttons. */
	private static void step(Fragment page, String value, int button) {
		// A null value only clicks the button and leaves the field as it is.
		if (value != null) {
			((EditText) page.getView().findViewById(R.id.edittext)).setText(value);
		}
		page.getView().findViewById(button).performClick();
		idle();
	}
}
