package com.bellenix.tsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import com.bellenix.io.ATService1;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Connecting to a saved device, live status, relays, mode, temperature unit, missing data,
 * reconnecting and notifications, over a socket to the board's stand-in.
 */
public class LiveJobsTest extends AppTest {

	@Test
	public void connectsToASavedDevice() throws Exception {
		final Bluemd bluemd = connect("board", boardPort(5, 399));
		// indexOf gives -1 for a missing title, so the check fails if either text never appeared
		// or if they came in the wrong order; the list is printed on failure.
		assertTrue(titles.toString(), titles.indexOf("connecting...") >= 0
				&& titles.indexOf("connecting...") < titles.indexOf("connected to board"));
		waitFor("a status frame", () -> !text(bluemd, R.id.temp).equals("NC"));
	}

	@Test
	public void statusFramesShowRelaysInputsAndCelsius() throws Exception {
		int port = boardPort(5, 399);
		// Commands 101 and 103 reach the board first; afterwards relays 1 and 3 must be drawn
		// pressed and relays 2 and 4 normal.
		sendToBoard(port, 101, 103);
		final Bluemd bluemd = connect("board", port);
		waitFor("24.94℃", () -> text(bluemd, R.id.temp).equals("24.94℃"));
		assertEquals(R.drawable.btn_left_pressed, background(bluemd, R.id.relay1));
		assertEquals(R.drawable.btn_middle_normal, background(bluemd, R.id.relay2));
		assertEquals(R.drawable.btn_middle_pressed, background(bluemd, R.id.relay3));
		assertEquals(R.drawable.btn_right_nromal, background(bluemd, R.id.relay4));
		// Inputs value 5 has bits 0 and 2 set, which must show as cb1 and cb3 selected.
		assertTrue(bluemd.findViewById(R.id.cb1).isSelected());
		assertFalse(bluemd.findViewById(R.id.cb2).isSelected());
		assertTrue(bluemd.findViewById(R.id.cb3).isSelected());
		assertFalse(bluemd.findViewById(R.id.cb4).isSelected());
	}

	@Test
	public void frameBytesWithTheHighBitSetAreReadUnsigned() throws Exception {
		// Inputs 128 is 0x80, which is -128 as a signed Java byte; read unsigned, it must select
		// only cb8 for the top bit and not cb1.
		int port = boardPort(128, 455);
		sendToBoard(port, 108);
		final Bluemd bluemd = connect("board", port);
		waitFor("28.44℃", () -> text(bluemd, R.id.temp).equals("28.44℃"));
		assertEquals(R.drawable.btn_right_pressed, background(bluemd, R.id.relay8));
		assertEquals(R.drawable.btn_left_normal, background(bluemd, R.id.relay1));
		assertTrue(bluemd.findViewById(R.id.cb8).isSelected());
		assertFalse(bluemd.findViewById(R.id.cb1).isSelected());
	}

	@Test
	public void noTemperatureReadingShowsNC() throws Exception {
		final Bluemd bluemd = connect("board", boardPort(0, 0));
		// Waiting for the app's "68" command first means a poll has reached the board, so the NC
		// checked next is not just the text shown before any frame.
		waitFor("a status frame", () -> board.received.contains("68"));
		waitFor("NC", () -> text(bluemd, R.id.temp).equals("NC"));
	}

	@Test
	public void tappingARelaySwitchesItOnThenOff() throws Exception {
		final Bluemd bluemd = connect("board", boardPort(0, 0));
		waitFor("a status frame", () -> text(bluemd, R.id.temp).equals("NC"));
		click(bluemd, R.id.relay6);
		// 32 has only bit 5 set, the sixth relay counting from bit 0; both the board and the
		// button must agree before the second tap.
		waitFor("relay 6 on", () -> board.getRelays() == 32
				&& background(bluemd, R.id.relay6) == R.drawable.btn_middle_pressed);
		click(bluemd, R.id.relay6);
		waitFor("relay 6 off", () -> board.getRelays() == 0
				&& background(bluemd, R.id.relay6) == R.drawable.btn_middle_normal);
		// The board received "106" before "116", matching the order of the two taps.
		assertTrue(board.received.indexOf("106") < board.received.indexOf("116"));
	}

	@Test
	public void modeReplySetsTheBoxAndTogglingSendsTheMode() throws Exception {
		int port = boardPort(0, 0);
		// Command 66 is set on the board beforehand, so the first reply checks the box; each click
		// then switches the board between 65 and 66.
		sendToBoard(port, 66);
		final Bluemd bluemd = connect("board", port);
		final CheckBox mode = (CheckBox) bluemd.findViewById(R.id.cb_mode);
		waitFor("mode box checked", () -> mode.isChecked());
		mode.performClick();
		waitFor("mode 65", () -> board.getMode() == 65);
		mode.performClick();
		waitFor("mode 66", () -> board.getMode() == 66);
	}

	@Test
	public void temperatureTapSwitchesToFahrenheitAndBack() throws Exception {
		final Bluemd bluemd = connect("board", boardPort(0, 399));
		waitFor("24.94℃", () -> text(bluemd, R.id.temp).equals("24.94℃"));
		click(bluemd, R.id.temp);
		// 24.94 × 9/5 + 32 = 76.892, shown as 76.89℉; the second tap must bring back exactly the
		// same Celsius text.
		waitFor("76.89℉", () -> text(bluemd, R.id.temp).equals("76.89℉"));
		click(bluemd, R.id.temp);
		waitFor("24.94℃", () -> text(bluemd, R.id.temp).equals("24.94℃"));
	}

	@Test
	public void silentBoardBringsTheNoDataDialog() throws Exception {
		// This server accepts connections but never writes, so the app receives no data.
		final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final List<Socket> accepted = accept(silent);
		try {
			connect("silent", silent.getLocalPort());
			waitFor("the no-data dialog", () -> dialog() != null && dialog().isShowing()
					&& "Not get the data from the device".equals(shadowOf(dialog()).getMessage()));
			AlertDialog first = dialog();
			// The positive button reconnects, which shows up as a second accepted socket and a new
			// dialog; the negative button only closes it.
			press(first, AlertDialog.BUTTON_POSITIVE);
			waitFor("a second connection", () -> accepted.size() == 2);
			waitFor("the dialog again", () -> dialog() != first && dialog().isShowing());
			press(dialog(), AlertDialog.BUTTON_NEGATIVE);
			assertFalse(dialog().isShowing());
		} finally {
			silent.close();
		}
	}

	@Test
	public void relayTapAfterTheConnectionDroppedReconnectsWithoutSending() throws Exception {
		final Bluemd bluemd = connect("board", boardPort(0, 0));
		// Stopping the service from the test drops the connection from outside the UI.
		service.stopService();
		waitForTitle(bluemd, "not connected");
		click(bluemd, R.id.relay1);
		waitForTitle(bluemd, "connected to board");
		// The tap only reconnects: its relay command "101" must not reach the board, and exactly
		// one poll thread may run afterwards rather than one per connection.
		assertFalse(board.received.contains("101"));
		waitFor("one poll thread", () -> pollThreads() == 1);
	}

	@Test
	public void aConnectionResetByTheBoardShowsNotConnected() throws Exception {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final List<Socket> accepted = accept(server);
		try {
			Bluemd bluemd = connect("lost", server.getLocalPort());
			waitFor("the accepted socket", () -> accepted.size() == 1);
			// SO_LINGER on with a timeout of 0 makes close send a TCP reset instead of a normal
			// close, so the app sees a reset error.
			accepted.get(0).setSoLinger(true, 0);
			accepted.get(0).close();
			waitForTitle(bluemd, "not connected");
		} finally {
			server.close();
		}
	}

	@Test
	public void readLengthsCanBeTakenFromTheServiceWhilePolling() throws Exception {
		connect("board", boardPort(0, 0));
		// Seven status requests come first; getDataMap runs on its own thread with a five-second
		// limit, so a call that blocks behind the polling fails the test instead of hanging it.
		// The result must be "1" followed by at least 32 characters, each 0 or 1.
		waitFor("seven polls", () -> Collections.frequency(board.received, "68") >= 7);
		FutureTask<String> read = new FutureTask<String>(() -> service.getDataMap());
		new Thread(read).start();
		String lengths = read.get(5, TimeUnit.SECONDS);
		assertTrue(lengths, lengths.matches("1[01]{32,}"));
	}

	@Test
	public void destroyStopsPollingAndUnbindsTheService() throws Exception {
		connect("board", boardPort(0, 0));
		// Destroying the activity must unbind every connection and end all poll threads.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		waitFor("no poll thread", () -> pollThreads() == 0);
	}

	private static int pollThreads() {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Poll threads are found by their nested class name ending in "$FirstTimeThread", and
			// only live ones count.
			if (t.isAlive() && t.getClass().getName().endsWith("$FirstTimeThread")) {
				count++;
			}
		}
		return count;
	}

	/** Accepts connections on `server` until it closes, holding each socket open. */
	private static List<Socket> accept(final ServerSocket server) {
		// The list is synchronized because the accept thread adds to it while the test thread
		// reads its size and elements.
		final List<Socket> accepted = Collections.synchronizedList(new ArrayList<Socket>());
		new Thread(() -> {
			try {
				while (true) {
					// The loop ends only when accept throws, which happens when the test closes
					// the server in its finally block.
					accepted.add(server.accept());
				}
			} catch (Exception e) {
				// closed at the end of the test
			}
		}).start();
		return accepted;
	}

	@Test
	public void relayTapWithoutAddressOffersTheLastDevice() throws Exception {
		int port = boardPort(0, 0);
		// Only the last-used device in "user_info" is set and no "devices" list exists; the relay
		// tap must offer that device in a dialog and connect on the positive button without
		// sending the relay command.
		prefs("user_info").edit().putString("ip", "127.0.0.1").putInt("port", port)
				.putString("name", "saved").commit();
		final Bluemd bluemd = launch();
		click(bluemd, R.id.relay1);
		assertEquals("Name=saved\nIP=127.0.0.1\nPort=" + port, shadowOf(dialog()).getMessage());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitForTitle(bluemd, "connected to saved");
		assertFalse(board.received.contains("101"));
	}

	@Test
	public void ongoingNotificationsWhileConnectedAndStoppedClearedOnResume() throws Exception {
		connect("board", boardPort(0, 0));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification appears once connected. After stop, the activity's own
		// ongoing notification uses R.drawable.logowifi as its id, and resuming must cancel both.
		waitFor("the service's notification",
				() -> shadowOf(nm).getNotification(ATService1.OBD_SERVICE_RUNNING_NOTIFY) != null);
		assertOngoing(shadowOf(nm).getNotification(ATService1.OBD_SERVICE_RUNNING_NOTIFY));
		controller.pause().stop();
		assertOngoing(shadowOf(nm).getNotification(R.drawable.logowifi));
		controller.restart().resume();
		assertEquals(0, shadowOf(nm).size());
	}

	private static void assertOngoing(Notification notification) {
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	private static int background(Bluemd bluemd, int id) {
		// getCreatedFromResId gives the drawable resource the background was built from, so the
		// checks compare resource ids rather than images.
		return shadowOf(bluemd.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Another client's commands to the board, sent before the app connects. */
	private void sendToBoard(int port, int... commands) throws Exception {
		// count is taken before sending, so the wait is for exactly these commands.
		// OutputStream.write(int) sends the low eight bits of each value as one byte, and the
		// socket closes only once the board has taken them all.
		final int count = board.received.size() + commands.length;
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			for (int command : commands) {
				socket.getOutputStream().write(command);
			}
			waitFor("the board to take the commands", () -> board.received.size() == count);
		}
	}
}
