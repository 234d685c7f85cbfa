/*
 * Runs a TCP server on a device-hosted open Wi-Fi hotspot and passes each client connection's
 * traffic to the caller through an Android Handler. StartAPSer switches station Wi-Fi off, turns
 * on the access point, binds SERVER_PORT and, on a worker thread, accepts clients, wrapping each
 * in a ReceSocket thread tagged with an increasing id. Each ReceSocket reads chunks and posts them
 * as SocketMsg objects under the what codes declared below. The caller answers a given id with
 * WriteMsg or WriteFile. Connections live in recSockets, shared by the accept thread, reader
 * threads and callers, and CloseSocket stops everything, joins the worker and restores station
 * Wi-Fi.
 */
package com.obtatra.spdkeyb.update;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obtatra.spdkeyb.tools.WifiAPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.util.EncodingUtils;

public class UpdateThread {
	  protected static final String TAG = "UpdateThread";
	  private Context mContext;
	  private WifiManager mWifiMg;
	  private Handler mHandler;
	  private volatile ServerSocket serverSocket;
	  /**
	   * The copy-on-write list lets the accept thread add entries while callers iterate or remove
	   * on other threads, without a ConcurrentModificationException.
	   */
	  private List<ReceSocket> recSockets=new CopyOnWriteArrayList<ReceSocket>();
	  private Thread mWorkThread;
	  /**
	   * Next tag id, starting at 1 and incremented once per accepted client; CloseSocket does not
	   * reset it, so ids stay distinct across server restarts within one instance.
	   */
	  private int curTid=1;
	  
	  public  static final int UPDATE_DEV_PORT =12100; //更新用的端口号
	  public  static final int UPDATE_GETVER    =30013; //更新获取版本号
	  public  static final int UPDATE_SENDPARA     =30014; //发送升级指定文件
	  public  static final int UPDATE_SENDFILE     =30015; //发送升级文件
	
	  public  static final int UPDATE_SOCKET_SUCCEED =30016; //连接成功
	  public  static final int UPDATE_SENDFILE_FAILURE =30017; //	发送升级文件失败
	  public  static final int UPDATE_SENDMSG_FAILURE =30018; //发送消息错误
	  public  static final int UPDATE_RECEMSG  =30019; //接收到消息
	  public  static final int UPDATE_SOCKET_CLOSE  =30020; //关闭socket
	  public  static final int UPDATE_SOCKETSER_START  =30021; //socket服务已启动
	  public  static final int UPDATE_SOCKET_ERROE  =30022; //socket错误
	  
	  /**
	   * Static and mutable; StartAPSer binds whatever value it holds when the worker thread runs.
	   */
	  public static int SERVER_PORT = UPDATE_DEV_PORT;
	  /**
	   * Read by the accept loop and cleared by CloseSocket from another thread, hence volatile.
	   */
	  public volatile boolean isRun=true;
	  
	  /**
	   * Carried in Message.obj, pairing a connection's tag id with text; status events use an
	   * empty string.
	   */
	  public class SocketMsg
	  {
		  public int SocketID=0;
		  public String Message="";
		  public SocketMsg(int id,String msg){
			  SocketID=id;
			  Message=msg;
		  }
	  }      

	  class ReceSocket extends Thread
	  {
		  private Socket sonSocket;  
		  private int tagId;
		  
	    	 InputStream inputstream;
	         OutputStream outputStream;
	    	 public ReceSocket(Socket socket,int tid)
		     {  
	    		tagId=tid;
		        this.sonSocket=socket;  	
		        // Registration happens before the streams are opened, so an entry stays listed
		        // even when setup fails; SendMsg and SendFile then skip it because outputStream is
		        // still null.
		        recSockets.add(this);
			        try  
			        {  
			             inputstream = sonSocket.getInputStream();  
			             outputStream=sonSocket.getOutputStream();
			             // Posted from the accept thread, before start() begins the read loop.
			             sendHandlerMsg(UPDATE_SOCKET_SUCCEED,new SocketMsg(tagId,""));
			        }catch (IOException e)  
			        {    
			        	try {
							sonSocket.close();
						} catch (IOException ee) {
							System.out.print(ee.toString());
							// An error is posted only when closing also fails; a setup failure
							// followed by a successful close posts nothing.
							sendHandlerMsg(UPDATE_SOCKET_ERROE,new SocketMsg(tagId,""));
						}
			        }  
		    }  

	        public void run()  //重载方法，接收消息  
	        {  
	           int len=0;  
	           // Ends on end of stream or on any exception, both reported as UPDATE_SOCKET_ERROE;
	           // the entry stays in recSockets until RemoveRecSocket or CloseSocket removes it.
	           while(true){  
		                try {  
			                // A fresh zero-filled buffer on each read gives ascii2String a stop
			                // point: after a 5-byte read, byte 5 is zero, so exactly 5 chars are
			                // produced.
			                byte[]buf=new byte[1024];  
			                len = inputstream.read(buf);  
			                if(len==-1){
			                	sendHandlerMsg(UPDATE_SOCKET_ERROE,new SocketMsg(tagId,""));	  
			                	break;
			                }
			                // len does not bound the conversion; it also stops early at any byte
			                // of 0x80 or above, which is negative as a signed byte.
			                String bufstr=ascii2String(buf);
			                sendHandlerMsg(UPDATE_RECEMSG,new SocketMsg(tagId,bufstr));	                
			                Log.i(TAG, "Socket receive len:"+len+"  data:"+bufstr);
		                }  
		                catch (Exception e)  
		                {  
			                System.out.print(e.toString());   
			                sendHandlerMsg(UPDATE_SOCKET_ERROE,new SocketMsg(tagId,""));	
			                break;
		                }  
		         }  
	             
	        }  
	         
	          /**
	           * Closing the socket makes the blocked read in run throw, ending that loop with
	           * UPDATE_SOCKET_ERROE; UPDATE_SOCKET_CLOSE is posted only when a close here throws.
	           */
	          public void close(){  
		        try {  
		        	inputstream.close();
		        	outputStream.close();
		        	sonSocket.close();  
		        } catch (IOException e) {  
			        System.out.print(e.toString());   
			        sendHandlerMsg(UPDATE_SOCKET_CLOSE,new SocketMsg(tagId,""));	
		        }  
		   }
	          
		   public void SendMsg(String msg){
			   if(outputStream!=null)
			   {
				   try {
					   Log.i(TAG, "SendMsg:"+msg);
					   // String.getBytes uses the platform default charset.
					   outputStream.write(msg.getBytes());
					   outputStream.flush();
				   } catch (IOException e) {
					   System.out.print(e.toString());
					   sendHandlerMsg(UPDATE_SENDMSG_FAILURE,new SocketMsg(tagId,msg));
				   }
			   }
		   }
		   
		   public void SendFile(String fileName){
			   if(outputStream!=null)
			   {	 
				   try {
					   Log.i(TAG, "SendFile:"+fileName);
					   FileInputStream fin = new FileInputStream(fileName);  
					   while (true)
					   {
						   // The file is sent in chunks of up to 256 KiB, each written and
						   // flushed; a 600 KiB file goes out as 256, 256 and 88 KiB, and a read
						   // result of zero or less ends the loop.
						   byte[] buffer= new byte[256*1024];
						   int readLen = fin.read(buffer);
						   if(readLen<=0)
						   {
							   break;
						   }
						   outputStream.write(buffer,0,readLen);
						   outputStream.flush();
					   }
					   fin.close();
				   } catch (IOException e) {
					   System.out.print(e.toString());
					   sendHandlerMsg(UPDATE_SENDFILE_FAILURE,new SocketMsg(tagId,""));
				   }
			   }
		   }

	       public int getTagId() {
		        return tagId;
	       }

	       public void setTagId(int tagId) {
		        this.tagId = tagId;
	       }
	  
	  }
	  
	  /**
	   * Does nothing without a handler; messages run on the handler's thread whichever thread
	   * posts them.
	   */
	  private void sendHandlerMsg(int what ,Object msginfo){
		  if(mHandler!=null){
			  Message msg = new Message();
			  msg.what = what;
			  msg.obj = msginfo;
			  mHandler.sendMessage(msg);
		  }
	  }
	  
	  public UpdateThread(Context context,Handler handler){
		  mContext =context;
		  mHandler=handler;
		  // mkdir creates only the last level, so the parent path must already exist.
		  mWifiMg=(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		  File path = new File(getSDCardPath()+"/kuaikai");
		  if(!path.exists())
		  {
			  path.mkdir();
		  }
	  }
	  
	  
	  
	  public void StartAPSer(){
		  // Tearing down a previous server first keeps a single accept loop and hotspot.
		  if(mWorkThread!=null){
			 CloseSocket();
		  }
		  isRun=true;
		  mWorkThread = new Thread(new Runnable() { 
	          public void run() { 
			        // CloseSocket undoes these two steps in the reverse order.
			        mWifiMg.setWifiEnabled(false);
				    WifiAPUtil.getInstance(mContext).turnOnWifiAp("kkap", "",
						WifiAPUtil.WifiSecurityType.WIFICIPHER_NOPASS);
				    try {  
						    serverSocket = new ServerSocket(SERVER_PORT);  
					} catch (IOException e) {  
				    	e.printStackTrace();  
				    	// If binding fails the worker ends without posting UPDATE_SOCKETSER_START,
				    	// and the hotspot stays on.
				    	return;
				    } 
				    sendHandlerMsg(UPDATE_SOCKETSER_START,null);
				    while(isRun){
				    	try {
							// Blocks until a client connects; CloseSocket closing serverSocket
							// makes this throw, and the loop then sees isRun false and exits.
							Socket clientSocket = serverSocket.accept();
							// curTid is only changed here, on the worker thread.
							ReceSocket rs=new ReceSocket(clientSocket,curTid++);
							rs.start();
							
							
						} catch (IOException e) {
							System.out.print(e.toString());
						}
				    }
	            }
		  });
		  mWorkThread.start();
	  }
	  
	 
	  public void CloseSocket(){
		  isRun=false;
		  // Closing each client also ends its read loop.
		  for(int ii=0;ii<recSockets.size();ii++){
			  recSockets.get(ii).close();
		  }
		  recSockets.clear();
		  if (serverSocket != null) {  
		        try {  
		            serverSocket.close();  
		        } catch (IOException e) {  
		            System.out.print(e.toString());   
		        }  
		        serverSocket = null;  
		  }  
		  if(mWorkThread!=null){
			  try {
				// Closing serverSocket above unblocks accept, so this join can return; it must not
				// be called from the worker thread itself.
				mWorkThread.join();
			} catch (InterruptedException e) {
				System.out.print(e.toString()); 
			}
			mWorkThread=null;
		  }
		  WifiAPUtil.getInstance(mContext).closeWifiAp();
	      mWifiMg.setWifiEnabled(true);
		  
	  }
	  
	  /**
	   * Sends to the first connection with the given id on the caller's thread; an unknown id does
	   * nothing.
	   */
	  public void WriteMsg(int sTid,String msg){
		   for(int ii=0;ii<recSockets.size();ii++){
			   if(recSockets.get(ii).getTagId()==sTid){
				   recSockets.get(ii).SendMsg(msg);
				   break;
			   }  
		   }
		  
	  }
	  public void WriteFile(int sTid,String fileName){
		   for(int ii=0;ii<recSockets.size();ii++){
			   if(recSockets.get(ii).getTagId()==sTid){
				   recSockets.get(ii).SendFile(fileName);
				   break;
			   }  
		   }
		  
	  }
	  public void RemoveRecSocket(int sTid){
		  for(int ii=0;ii<recSockets.size();ii++){
			   if(recSockets.get(ii).getTagId()==sTid){
				   recSockets.get(ii).close();
				   // Removing by index inside the loop is followed at once by break, so the
				   // shifted indices are never used.
				   recSockets.remove(ii);
				   break;
			   }  
		   }
	  }
	  
	  /** 读sdcard文件，失败时返回空字符串 */
	   public String readFileSdcardFile(String fileName) {
	       String res = "";
	       try {
	           FileInputStream fin = new FileInputStream(fileName);
	           
	           // The buffer is sized by available() and filled by one read; any exception leaves
	           // the result as an empty string.
	           int length = fin.available();
	           
	           byte [] buffer = new byte[length];
	           fin.read(buffer);    
	           
	           res = EncodingUtils.getString(buffer, "UTF-8");
	           fin.close();    
	       } catch (Exception e) {
	           System.out.print(e.toString());   
	       }
	       return res;
	   }
	 
	  	/**
	  	 * Each byte is masked to 0..255 and padded to two digits, so {0x0A, (byte)0xFF} gives
	  	 * "0aff"; null or empty input returns null.
	  	 */
	  	public static   String bytesToHexString(byte[]   src){     
	         StringBuilder   stringBuilder   =   new   StringBuilder("");     
	         if   (src   ==   null   ||   src.length   <=   0)   {     
	                 return   null;     
	         }     
	         for   (int   i   =   0;   i   <   src.length;   i++)   {     
	                 int   v   =   src[i]   &   0xFF;     
	                 String   hv   =   Integer.toHexString(v);     
	                 if   (hv.length()   <   2)   {     
	                         stringBuilder.append(0);     
	                 }     
	                 stringBuilder.append(hv);     
	         }     
	         return   stringBuilder.toString();     
	       }   
	       
	        public static String ascii2String(byte[] ASCIIs) {  
		        StringBuffer sb = new StringBuffer();  
		        for(int i = 0; i<ASCIIs.length&&ASCIIs[i]>0; i++) {  
		        	sb.append(ascii2Char(ASCIIs[i]));  
		        }  
		        return sb.toString();  
	        }  
	          
	        /** 
	         * ASCII码转换为字符 
	         * @param ASCII ASCII码(0~255) 
	         * @return ASCII码对应的字符 
	         */  
	        public static char ascii2Char(int ASCII) {  
		        // The byte value is used directly as the char code, with no charset decoding.
		        return (char) ASCII;  
	        }  
	
    	    public String getSDCardPath() {
	        	return "/storage/96AE-6D0D";
    	    }
    	    
    	    private String intToIp(int i){
    	    	StringBuilder sb = new StringBuilder();
    	    	sb.append(i&0xFF).append(".")
    	    	.append((i>>8)&0xFF).append(".")
    	    	.append((i>>16)&0xFF).append(".")
    	    	.append((i>>24)&0xFF);
    	    	return sb.toString();
    	    }

    	    
}
