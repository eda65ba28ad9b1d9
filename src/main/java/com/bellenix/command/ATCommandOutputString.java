/*
 * A thread that writes one string's bytes to an output stream and flushes it. The stream must be
 * set with setOut before start(), because run() writes to it; ATConnectThread.SendString sets it
 * to the socket's output stream and then starts the thread. If the write fails, the exception is
 * printed and the thread ends without retrying.
 */
package com.bellenix.command;

import com.bellenix.io.ATConnectThread;
import com.bellenix.io.Util;

import java.io.IOException;
import java.io.OutputStream;

public class ATCommandOutputString extends Thread{

	
	private String ATcontent = null;
	private String ATcommandDsc = null;
	private String ATcommandKey = null;
	private OutputStream out;
	
	protected ATConnectThread connectThread = null;
	
	/**
	 * This is the text run() sends, and only the constructor sets it.
	 */
	String dataString;
	
	public ATCommandOutputString(String str){
		dataString=str;
	}
	
	protected void sendCmd(String str) throws IOException{
		// getBytes() uses the platform's default charset, so how non-ASCII text is encoded depends
		// on that charset.
		out.write(str.getBytes());
		out.flush();
	}
	
	
	  public void run() 
	  {
		 try {
			 sendCmd(dataString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
	 
	 
	public String getATcommandDsc() {
		return ATcommandDsc;
	}
	
	public void setATcommandDsc(String aTcommandDsc) {
		ATcommandDsc = aTcommandDsc;
	}
	
	public String getATcommandKey() {
		return ATcommandKey;
	}
	
	public void setATcommandKey(String aTcommandKey) {
		ATcommandKey = aTcommandKey;
	}
	
	public String getATcontent() {
		return ATcontent;
	}
	
	public void setATcontent(String aTcontent) {
		ATcontent = aTcontent;
	}
	
	public OutputStream getOut() {
		return out;
	}
	
	public void setOut(OutputStream out) {
		this.out = out;
	}
	
	public CharSequence getDesc(){
		return null;
	}
	
	public ATConnectThread getConnectThread() {
		return connectThread;
	}
	
	public void setConnectThread(ATConnectThread connectThread) {
		this.connectThread = connectThread;
	}
	
	/**
	 * Same conversion as in ATCommandOutput: "a0B" gives {0xA0}, because the odd last digit is
	 * dropped. Returns null for null or Util.emptyString.
	 */
	public byte[] hexStringToBytes(String hexString) {    
	    if (hexString == null || hexString.equals(Util.emptyString)) {
	        return null;    
	    }    
	    hexString = hexString.toUpperCase();  
	    int length = hexString.length() / 2;   
	    char [] hexChars = hexString.toCharArray();  
	    byte[] d = new byte[length];    
	    for (int i = 0; i < length; i++) {    
	        int pos = i * 2;    
	        // The first digit of each pair is the high nibble: for "A0", (10 << 4) | 0 gives 0xA0.
	        d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));    
	    }    
	    return d;    
	}
	private byte charToByte(char c) {    
	    // The index in Util.hexDigits is the digit's value. It only matches because the caller
	    // upper-cases the input first.
	    return (byte) Util.hexDigits.indexOf(c);    
	}
	
}
