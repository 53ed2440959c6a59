/*
 * Splits a semicolon-separated vision message into type, event name, size, index and a four-value
 * rectangle. For example, "a;b;2;1;10;20;30;40" gives type a, event b, size 2, index 1 and rect
 * {10,20,30,40}.
 */
package com.zenviza.robotvisionservice;

public class VisionEvent {
	public static final String TAG = "VisionEvent";

	private String mType = "";
	private String mEvent = "";
	/**
	 * Defaults of 1 stay when the field is absent or not numeric.
	 */
	private int mSize = 1;
	private int mIndex = 1;
	private int[] mRect = new int[4];
	
	public VisionEvent(String event) {
		if(event==null) return;
		String[] Array = event.split(";");
		if(Array.length>0) { mType = Array[0]; }
		if(Array.length>1) { mEvent = Array[1]; }
		if(Array.length>2) { 
			try {mSize = Integer.parseInt(Array[2]); } catch(Exception e) {}
		}
		if(Array.length>3) { 
			try {mIndex = Integer.parseInt(Array[3]); } catch(Exception e) {}
		}
		// The rectangle is read only when all eight fields exist; any bad value resets all four to
		// 0.
		if(Array.length>7) { 
			try {
				mRect[0] = Integer.parseInt(Array[4]); 
				mRect[1] = Integer.parseInt(Array[5]); 
				mRect[2] = Integer.parseInt(Array[6]); 
				mRect[3] = Integer.parseInt(Array[7]); 
			} catch(Exception e) {
				mRect[0] = 0; 
				mRect[1] = 0; 
				mRect[2] = 0; 
				mRect[3] = 0; 
			}
		}
	}

	public String getType() {
		return mType;
	}

	public String getEvent() {
		return mEvent;
	}

	public int getSize() {
		return mSize;
	}

	public int getIndex() {
		return mIndex;
	}
	
	/**
	 * Returns the internal array, not a copy.
	 */
	public int[] getRect() {
		return mRect;
	}
}
