/*
 * Stand-in for the WiFi relay board, a device that is not rebuilt here. A plain TCP server on this
 * machine that speaks the board's protocol as the app uses it: single command bytes (67 mode,
 * 65/66 set mode, 68 status frame, 101..108 relay on, 111..118 relay off) and, after "$$$", the
 * WiFi module's text set-up commands one line each. Every answer comes from its own state.
 *
 * Run: java stubs/RelayBoard.java PORT [INPUT_BITS] [RAW_TEMPERATURE]
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayBoard {
	private static final Pattern SET = Pattern.compile("set (\\S+ \\S+) ?(.*)");

	private final ServerSocket server;
	private final int inputs;
	private final int rawTemperature;
	private int relays;
	private int mode = 65;

	/** Each command received, in order: a command byte as its number, a set-up command as its text. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** Values given by the set-up commands, keyed by their two words after "set", e.g. "wlan ssid". */
	public final Map<String, String> settings = new ConcurrentHashMap<String, String>();

	public RelayBoard(int port, int inputs, int rawTemperature) throws IOException {
		this.inputs = inputs;
		this.rawTemperature = rawTemperature;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "RelayBoard");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		RelayBoard board = new RelayBoard(Integer.parseInt(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 0,
				args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("RelayBoard listening on 127.0.0.1:" + board.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized int getRelays() {
		return relays;
	}

	public synchronized int getMode() {
		return mode;
	}

	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "RelayBoard connection").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder line = null; // set-up mode while not null
			int dollars = 0;
			int b;
			while ((b = in.read()) != -1) {
				byte[] reply = null;
				if (line != null) {
					if (b != '\r' && b != '\n') {
						line.append((char) b);
					} else if (line.length() > 0) {
						String text = line.toString();
						reply = (setUp(text) + "\r\n").getBytes(StandardCharsets.US_ASCII);
						line = "reboot".equals(text) ? null : new StringBuilder();
					}
				} else if (b == '$') {
					if (++dollars == 3) {
						record("$$$");
						dollars = 0;
						line = new StringBuilder();
						reply = "CMD\r\n".getBytes(StandardCharsets.US_ASCII);
					}
				} else if (b != '\r' && b != '\n') { // a set-up line's ending is no command
					dollars = 0;
					record(String.valueOf(b));
					reply = command(b);
				}
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void record(String command) {
		System.out.println("RelayBoard received: " + command);
		received.add(command);
	}

	private synchronized byte[] command(int b) {
		if (b == 67) {
			return new byte[] { (byte) mode };
		} else if (b == 65 || b == 66) {
			mode = b;
		} else if (b == 68) {
			return new byte[] { (byte) relays, (byte) inputs, (byte) (rawTemperature / 255),
					(byte) (rawTemperature % 255) };
		} else if (b >= 101 && b <= 108) {
			relays |= 1 << (b - 101);
		} else if (b >= 111 && b <= 118) {
			relays &= ~(1 << (b - 111));
		}
		return null;
	}

	private String setUp(String text) {
		record(text);
		Matcher set = SET.matcher(text);
		if (set.matches()) {
			settings.put(set.group(1), set.group(2));
			return "AOK";
		} else if ("save".equals(text)) {
			return "Storing in config";
		} else if ("reboot".equals(text)) {
			return "*Reboot*";
		}
		return "ERR: ?-Cmd";
	}
}
