/*
 * Callback that receives one event string from ListenerJNI.eventNotify.
 */
package com.zenviza.robotvisionservice;

public interface OnEventListening {
	public void EventListening(String event);
}
