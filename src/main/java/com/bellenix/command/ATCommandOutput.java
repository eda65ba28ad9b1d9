package com.bellenix.command;

import com.bellenix.io.ATConnectThread;
import com.bellenix.io.Util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer thread that sends one stored command when started. setOut must be called before start().
 */
public class ATCommandOutput extends Thread{

	
	private String ATcontent = null;
	private String ATcommandDsc = null;
	private String ATcommandKey = null;
	private OutputStream out;
	
	/**
	 * Match the mode values tested in run(). Any mode other than bytemode sends the byte array.
	 */
	public static int bytemode=1;
	public static int bytesmode=2;
	protected ATConnectThread connectThread = null;
	
	int command=-1;
	byte[] bytes;
	int mode=bytemode;
	
	public ATCommandOutput(int command,int mode){
		this.command=command;
		this.mode=mode;
	}
	public ATCommandOutput(byte[] bytes,int mode){
		this.bytes=bytes;
		this.mode=mode;
	}
	
	// always writes the stored single-byte command
	protected void sendCmd(int cmd) throws IOException{
		// write(int) sends only the low 8 bits of command.
		out.write(command);
		out.flush();
	}
	
	protected void sendCmd(byte[] bytes) throws IOException{
		out.write(bytes);
		out.flush();
	}
	
	  public void run() 
	  {
		 try {
			 if(mode==bytemode){
				 sendCmd(command);
			 }else
			 {
				 sendCmd(bytes);
			 }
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
	 * Converts pairs of hex digits to bytes, in either case. For example "0a1F" gives {0x0A,
	 * 0x1F}. A trailing odd digit is dropped. Returns null for null or for a value equal to
	 * Util.emptyString.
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
	        d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));    
	    }    
	    return d;    
	}
	private byte charToByte(char c) {    
	    // The index in Util.hexDigits is the digit's value. A character not found gives -1.
	    return (byte) Util.hexDigits.indexOf(c);    
	}
}
