/*
 * Wraps a native listener handle held as an int, where 0 means no connection. The constructor
 * opens a named connection, Start, Stop, OnEvent and Request forward to the native side only while
 * the handle is nonzero, and Close releases it. eventNotify hands an event string to the one
 * registered OnEventListening, if any.
 */
package com.zenviza.robotvisionservice;

public class ListenerJNI {
	public static final String TAG = "ListenerJNI";

	private OnEventListening elisteners = null;

	public final static String RVF_REQUEST_START    = "start";
	public final static String RVF_REQUEST_STOP    = "stop";
	public final static String RVF_REQUEST_STATUS    = "status";
	
	public final static String RVF_MSG_VISION_START   = "rvf;vision;start;";
	public final static String RVF_MSG_VISION_STOP   = "rvf;vision;stop;";
	public final static String RVF_MSG_VISION_STATUS   = "rvf;vision;status;";

	public final static String RVF_MSG_VISION_ON    = "rvf;vision;on;";
	public final static String RVF_MSG_VISION_OFF   = "rvf;vision;off;";

	public final static String RVF_MSG_VISION_REQUEST    = "rvf;vision;request;";
	public final static String RVF_MSG_VISION_RESPOND    = "rvf;vision;respond;";

	public final static String RVF_MSG_VISION_EVENT    = "rvf;vision;event;";

	public final static String RVF_MSG_VISION_STARTED  = "rvf;vision;started;";
	public final static String RVF_MSG_VISION_STOPED = "rvf;vision;stoped;";

	public final static String RVF_MSG_VISION_OK     = "rvf;vision;ok;";
	public final static String RVF_MSG_VISION_ERROR  = "rvf;vision;error;";
	
	static {
		// Runs once when the class loads; every native method below needs this library.
		System.loadLibrary("RVF_Listener_JNI");
	}
	
	private int connection = 0;
    private static boolean loaded = false;
    
    public ListenerJNI(String name) {
        Open(name);
    }
    
    /**
     * Releases the handle when the object is collected, if Close was not already called.
     */
    protected void finalize(){
        try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
        Close();
    }
    
    public void Open(String name){
        // Closing first keeps a reopen from leaving the previous handle open.
        Close();
        connection = Native_Open(name);
    }
    public void Close(){
        // Resetting to 0 makes a second Close, and any later call, a no-op.
        if (connection!=0) {
            Native_Close(connection);
            connection = 0;
        }
    }

    public void Start() {
        if (connection!=0) Native_Start(connection);
    }
    
    public void Stop() {
		if (connection!=0) Native_Stop(connection);
	}
    
	/**
	 * Holds a single listener; a new one replaces the old, and null stops delivery.
	 */
	public void setOnEventListening(OnEventListening e){
    	elisteners = e;
    }
	
	public void eventNotify(String event) {
		if(elisteners!=null) elisteners.EventListening(event);
	}
	

    public void OnEvent(String event,boolean on){
        if (connection!=0) { Native_OnEvent(connection,event,on); }
    }
    
    public void Request(String request){
        if (connection!=0) { Native_Request(connection,request); }
    }

    /* native method */
    private native int  Native_Open(String name);
    private native void Native_Close(int connection);
    private native void Native_Start(int connection);
    private native void Native_Stop(int connection);
    private native void Native_OnEvent(int connection,String event, boolean on);
    private native void Native_Request(int connection,String request);
	
}
