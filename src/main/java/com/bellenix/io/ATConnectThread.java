/*
 * Manages one TCP connection to ip:port and the threads that work on it. run() opens the socket
 * and starts an idle SendAndRec thread. It then starts an ATCommandInput reader on the socket's
 * input stream and checks once a second until close() sets stop or the reader ends. The finally
 * block calls close() whatever happened. State changes go to the handler as what=Util.WIFI_STATE
 * with the state in arg1. Output commands get the socket's output stream and each runs as its own
 * thread, so sending works only after startDevice has set out.
 */
package com.bellenix.io;

import android.content.Context;
import android.os.Handler;

import com.bellenix.command.ATCommandInput;
import com.bellenix.command.ATCommandOutput;
import com.bellenix.command.ATCommandOutputString;
import com.bellenix.command.FirstATCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class ATConnectThread extends Thread 
{
	
	  protected Socket sock = null;
	  protected volatile boolean stop = false;
	  protected InputStream in = null;
	  protected OutputStream out = null;
	  Context caller=null;
	  protected ArrayList<ATCommandOutput> cmds = null;
	  ATCommandInput cmdInput = null;
	  public SendAndRec sendAndRec=null;
	  private int mState=Util.STATE_NONE;
	  String ip;
	  int port;
	  protected Context context = null;
	  Handler handler;

	  public ATConnectThread(String ip,int port,Context caller, Context context,Handler handler ) 
	  {
		  this.ip=ip;
		  this.port=port;
		  this.caller=caller;
		  this.context=context;
		  this.handler=handler;
		  
		  setState(Util.WIFI_STATE,Util.STATE_NONE);
	  }

	  public void startDevice() throws IOException,InterruptedException, SocketException {
		  setState(Util.WIFI_STATE,Util.STATE_CONNECTING);
		  // This connect blocks. If it fails, the exception reaches run(), which posts STATE_NONE
		  // and then closes.
		  sock =new Socket(ip, port);
		  in = sock.getInputStream();
		  out = sock.getOutputStream();
		 // SendAndRec only sleeps in 500 ms steps until Stop() clears its flag.
		 sendAndRec=  new SendAndRec();
			 sendAndRec.start();
			 setState(Util.WIFI_STATE,Util.STATE_CONNECTED);
	}
	 	@Override
	  	public void run(){
		  	try{
			  	startDevice();
			  	cmdInput = new ATCommandInput(in, Util.emptyString, Util.emptyString,handler);
			  	runCommandInput(cmdInput);
			  	
			  	// close() sets stop, from cancel() or the finally below. The loop notices it, or
			  	// the reader's end when the connection drops, within a second.
			  	while(!stop && cmdInput.isAlive()){
				  	sleep(1000);
			  	}
		  	}catch(Exception e){
		  		setState(Util.WIFI_STATE,Util.STATE_NONE);

		  	}finally{
		  		close();
		  	}
	  	
	  }
	
	  /**
	   * Keeps the state for getConnectionState and posts it with mode as what, state as arg1 and
	   * -1 as arg2.
	   */
	  private synchronized void setState(int mode, int state) {
	        mState = state;
	        handler.obtainMessage(mode, state, -1).sendToTarget();
	    }
	  
	  
	  public class SendAndRec extends Thread{
		  volatile boolean senflg=true;
		  @Override
		  public void run() {
			  super.run();
			while(senflg){
				try {
					sleep(500);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		  }
		  
		  public void Stop(){
				senflg=false;
			}
			
			public void Restart(){
				senflg=true;
			}
	  }
	  
	  
	  public void cancel() 
	  {
		  
		  try {
			  if(in!=null)
				  in.close();
			  
			  if(out!=null)
				  out.close();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		  // The reader checks its stop flag only after a read returns, so closing in above is what
		  // can end a blocked read.
		  if(cmdInput !=null&&cmdInput.isAlive()){
			  cmdInput.Stop();
		  }
		  
		  if(sendAndRec!=null&&sendAndRec.isAlive()){
			  sendAndRec.Stop();
		  }
		  
	    close();
	  }
	  public void SendCMDS(ATCommandOutput cmd){
		  try {
			runCommand(cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	  }
	  /**
	   * stop is set before the socket is closed, so it stays set even if sock is null or closing
	   * throws; the exception is swallowed.
	   */
	  public void close(){
		  try{
			  stop = true;
			  this.sock.close();
		  }catch(Exception e){
			  return;
		  }
	  }
	  
	  
	public static ATCommandOutput getCopy(ATCommandOutput obj) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException{
		// Needs a public constructor of obj's own class that takes one argument of that class.
		// Without one, getConstructor throws NoSuchMethodException.
		return obj.getClass().getConstructor(new Class[]{obj.getClass()}).newInstance(new Object[]{obj});	
	}
	  
	  public void runCommand(ATCommandOutput cmd) throws InterruptedException {
		
		  cmd.setOut(out);
		  cmd.setConnectThread(this);
		  cmd.start();
	  }
	  
	  
	  public void runCommandInput(ATCommandInput cmd) throws InterruptedException{
		  cmd.setIn(in);
		  cmd.start();
		  		  
	  }
	  
	  public void Sends(ATCommandOutput cmd){
		  cmd.setOut(out);
		  cmd.setConnectThread(this);
		  cmd.start();
	  }
	  
	  
	  public void SendString(ATCommandOutputString cmd){
		  cmd.setOut(out);
		  cmd.setConnectThread(this);
		  cmd.start();
	  }
	  public void runFirstCommand(FirstATCommand command){
		  command.setInputStream(in);
		  command.setOutputStream(out);
		  command.start();
		  
	  }
	  
	/**
	 * Returns null once the reader has ended, even if values are still buffered in it.
	 */
	public synchronized String getData(){
		if(cmdInput != null && cmdInput.isAlive()){
			return cmdInput.bytesToHexToTwoString();
		}else{
			return null;
		}
	}	
	
	public synchronized byte getByteData(){
		if(cmdInput != null && cmdInput.isAlive()){
			return cmdInput.Getbyte();
		}else{
			// Returns 0 both when no reader is alive and when Getbyte has nothing buffered.
			return 0;
		}
	}	
	
	public synchronized int getConnectionState(){
		return mState;
	}
}
