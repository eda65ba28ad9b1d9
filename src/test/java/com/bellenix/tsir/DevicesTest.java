/*
 * Drives the saved-device list and the SetIPAndPort form through Robolectric and checks what lands
 * in the "devices" preference, a list of "name ip:port" entries each ending in a comma. fill plays
 * a filled form back to whichever activity started it, type only enters text and presses OK, and
 * openAndDeleteTheFirstRow builds a fresh ListIPPorts from the preference before each long press.
 * Every check therefore reads the stored state rather than an old view.
 */
package com.bellenix.tsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Adding and deleting saved devices in ListIPPorts and SetIPAndPort. */
public class DevicesTest extends AppTest {

	@Test
	public void addsDevicesFromAnEmptyListThenWithTheAddButton() throws Exception {
		int port = boardPort(0, 0);
		final Bluemd bluemd = launch();
		shadowOf(bluemd).clickMenuItem(R.id.connect);
		ListIPPorts list = started(bluemd, ListIPPorts.class);
		// With nothing saved, the list only toasts and opens the form itself, so fill finds
		// SetIPAndPort started from the list and not from Bluemd.
		assertEquals("There is no device,Add one...", ShadowToast.getTextOfLatestToast());
		fill(list, "one", port);
		returnResult(bluemd, list);
		assertEquals("one 127.0.0.1:" + port + ",", prefs(Bluemd.PREFS_NAME).getString("devices", null));
		assertEquals("one", prefs("user_info").getString("name", null));
		waitForTitle(bluemd, "connected to one");

		shadowOf(bluemd).clickMenuItem(R.id.connect);
		list = started(bluemd, ListIPPorts.class);
		// Here the scan button adds a device; the new entry goes after "one" and becomes the
		// device connected to.
		click(list, R.id.button_scan);
		fill(list, "two", port);
		returnResult(bluemd, list);
		assertEquals("one 127.0.0.1:" + port + ",two 127.0.0.1:" + port + ",",
				prefs(Bluemd.PREFS_NAME).getString("devices", null));
		waitForTitle(bluemd, "connected to two");
	}

	@Test
	public void formRefusesAnEmptyFieldAndAPortThatIsNotANumber() {
		SetIPAndPort form = Robolectric.buildActivity(SetIPAndPort.class).setup().get();
		// An empty port is caught by the empty-field check before any parsing, while "20x0" passes
		// that check and fails Integer.parseInt.
		type(form, "one", "127.0.0.1", "");
		assertEquals("Please fill in name, IP and port", ShadowToast.getTextOfLatestToast());
		type(form, "one", "127.0.0.1", "20x0");
		assertEquals("The port must be a number", ShadowToast.getTextOfLatestToast());
		// Neither refusal calls finish, so the form stays open for another try.
		assertFalse(form.isFinishing());
	}

	@Test
	public void longPressDeletesRowsAndTapHandsBackTheRest() {
		// The expected name "my b" shows that a name keeps its inner space and only the last word
		// is read as the address.
		prefs(Bluemd.PREFS_NAME).edit().putString("devices", "a 10.0.0.1:2000,my b 10.0.0.2:3000,").commit();
		ListIPPorts list = openAndDeleteTheFirstRow();
		ListView rows = (ListView) list.findViewById(R.id.listviewIP);
		assertEquals("my b 10.0.0.2:3000,", prefs(Bluemd.PREFS_NAME).getString("devices", null));
		assertEquals(1, rows.getAdapter().getCount());

		shadowOf(rows).performItemClick(0);
		Intent picked = shadowOf(list).getResultIntent();
		assertEquals("my b", picked.getStringExtra("name"));
		assertEquals("10.0.0.2", picked.getStringExtra("ip"));
		assertEquals(3000, picked.getIntExtra("port", 0));

		// Deleting the last row stores an empty string rather than removing the key, and the list
		// closes itself.
		list = openAndDeleteTheFirstRow();
		assertEquals("", prefs(Bluemd.PREFS_NAME).getString("devices", null));
		assertTrue(list.isFinishing());
	}

	@Test
	public void aDeletedRowStaysGoneWhenADeviceIsAddedNext() {
		prefs(Bluemd.PREFS_NAME).edit().putString("devices", "a 10.0.0.1:2000,b 10.0.0.2:3000,").commit();
		ListIPPorts list = openAndDeleteTheFirstRow();
		click(list, R.id.button_scan);
		// The form's result is appended to the list as it stands after the deletion, so "a" must
		// not come back.
		fill(list, "c", 2000);
		assertEquals("b 10.0.0.2:3000,c 127.0.0.1:2000,", prefs(Bluemd.PREFS_NAME).getString("devices", null));
	}

	@Test
	public void editInTheReconnectDialogAddsAndConnects() throws Exception {
		int port = boardPort(0, 0);
		prefs(Bluemd.PREFS_NAME).edit().putString("devices", "old 127.0.0.1:1,").commit();
		final Bluemd bluemd = launch();
		click(bluemd, R.id.relay1);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		fill(bluemd, "new", port);
		assertEquals("old 127.0.0.1:1,new 127.0.0.1:" + port + ",",
				prefs(Bluemd.PREFS_NAME).getString("devices", null));
		waitForTitle(bluemd, "connected to new");
	}

	/** Opens ListIPPorts on the saved devices and long-presses its first row. */
	private static ListIPPorts openAndDeleteTheFirstRow() {
		ListIPPorts list = Robolectric.buildActivity(ListIPPorts.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listviewIP);
		// The listener is called directly with a null view and position 0, so the long-press
		// handling can rely on the position alone.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		return list;
	}

	/** Fills the SetIPAndPort form that `from` started and hands its result back. */
	private static void fill(Activity from, String name, int port) {
		SetIPAndPort form = started(from, SetIPAndPort.class);
		type(form, name, "127.0.0.1", String.valueOf(port));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		returnResult(from, form);
	}

	private static void type(SetIPAndPort form, String name, String ip, String port) {
		((EditText) form.findViewById(R.id.EditText_Name)).setText(name);
		((EditText) form.findViewById(R.id.EditText1)).setText(ip);
		((EditText) form.findViewById(R.id.EditText2)).setText(port);
		click(form, R.id.buttonOn);
	}
}
