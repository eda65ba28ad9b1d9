package com.bellenix.command;

import android.os.Handler;
import android.os.Message;

import com.bellenix.io.Util;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reader thread: reads the stream in chunks of up to 128 bytes and posts each chunk to the handler
 * with what=Util.WIFI_DATA.
 */
public class ATCommandInput extends Thread{
	private String prefix = null;
	private String suffix = null;
	private InputStream in = null;
	protected ArrayList<Byte> buff = null;
	protected ArrayList<Byte> buff2= null;
	private volatile boolean stop = false;

	Handler handler;

	public ATCommandInput(InputStream in, String prefix, String suffix,Handler handler){
		this.in = in;
		buff = new ArrayList<Byte>();
		buff2 = new ArrayList<Byte>();
		this.prefix = prefix;
		this.suffix = suffix;
		this.handler=handler;
	}

	public void run(){
		super.run();
		readResult();
	}

	// Not synchronized as a whole, so the getters below run while this reads; only buff is locked.
	protected void readResult(){
		int l = 0;
		synchronized(this){ buff.clear(); }
		try
		{ 
		   sleep(500);
			byte []datas=new byte[128]; 
			// each chunk read is posted to the handler; only its length is buffered
			while((l=in.read(datas))!=-1){
				  // stop is checked only after a read returns, so Stop() takes effect only when
				  // more data arrives or the stream ends or fails.
				  if(stop) return;
			// l is 1..128 here, so a full 128-byte read is stored as (byte) -128.
			synchronized(this){ buff.add((byte) l); }
			Message msgMessage = handler.obtainMessage();
			// Each message carries its own copy of this chunk, arg1 bytes long.
			msgMessage.obj = Arrays.copyOf(datas, l);
			msgMessage.arg1=l;
			msgMessage.what=Util.WIFI_DATA;
			msgMessage.sendToTarget();
			}
		}catch(Exception e){
			// The reader ends here, and ATConnectThread's loop ends with it.
		}
	}
	
	/**
	 * Joins the buffered values as two-digit hex, parses that as one number and returns it in binary.
	 * For example [0x03, 0x10] gives "0310", 784, "1100010000". Values move to buff2. Returns null
	 * when nothing is buffered. Any number of values fits.
	 */
	public synchronized String bytesToHexToTwoString() {  
		StringBuilder stringBuilder = new StringBuilder("");
		if(buff !=null&&buff.size()>0){
			int v;
			String hv;
			int length=buff.size();
			for (int i = 0; i < length; i++) {  
				v = buff.get(i) & 0xFF;  
				hv = Integer.toHexString(v);  
				if (hv.length() < 2) {  
					stringBuilder.append(0);  
				}  
				stringBuilder.append(hv);  
				buff2.add(buff.get(i));
			}  
			buff.clear();
			hv=new BigInteger(stringBuilder.toString(),16).toString(2);
			
			return hv;
		}else{
			return null;
		}
		  
	}
	
	
	
	/**
	 * Returns the first value moved by bytesToHexToTwoString, or 0 if none. Always empties buff2.
	 */
	public synchronized byte Getbyte(){
		byte buff1=0;
		if (buff2.size()>0){
			
			buff1 = buff2.get(0);  
		}
		buff2.clear();
		return buff1;
	}
	
	public void Stop(){
		stop = true;
		
	}
	
	public byte[] getByteArray(){
		
		byte[] data = new byte[buff.size()];
		for(int i = 0; i < buff.size(); i++){
			data[i] = buff.get(i).byteValue();
		}
		

		return data;
	}
	public String getResult(){
		return new String(getByteArray());
	}

	/**
	 * Text up to the first carriage return, with spaces removed.
	 */
	public String formatResult(){
		return getResult()
				.split("\r")[0]
				.replace(" ", "");
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public InputStream getIn() {
		return in;
	}

	public void setIn(InputStream in) {
		this.in = in;
	}

	public ArrayList<Byte> getBuff() {
		return buff;
	}

	public void setBuff(ArrayList<Byte> buff) {
		this.buff = buff;
	}


}
