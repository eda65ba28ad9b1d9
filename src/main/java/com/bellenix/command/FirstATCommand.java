package com.bellenix.command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Command thread that ATConnectThread.runFirstCommand hands the socket's streams to before start().
 */
public class FirstATCommand extends Thread {

	protected InputStream in = null;
	protected OutputStream out = null;

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}
}
