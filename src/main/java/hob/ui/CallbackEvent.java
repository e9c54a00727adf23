/*
 * An AWT event that carries either a Runnable or an ActionCallback with its argument, and runs it
 * when dispatched, so work can be queued on the event thread.
 */
package hob.ui;

import app.io.ActionCallback;

import a.events.ActiveEventTask;

import java.awt.AWTEvent;

/**
 * Both constructors use event ID 0, and each sets only one of the two targets.
 */
public class CallbackEvent extends AWTEvent implements ActiveEventTask
{
	private Runnable runnable;
	private ActionCallback callback;
	private Object callbackArg;
	
	public CallbackEvent(Object src,Runnable runnable)
	{
		super(src,0);
		this.runnable=runnable;
	}
	
	public CallbackEvent(Object src,ActionCallback callback,Object arg)
	{
		super(src,0);
		this.callback=callback;
		this.callbackArg=arg;
	}
	
	/**
	 * The Runnable wins if both are set. The callback receives the event source and the stored
	 * argument, and with neither set nothing happens.
	 */
	public void dispatch()
	{
		if(runnable!=null) {
			runnable.run();
		} else if(callback!=null) {
			callback.accept(getSource(),callbackArg);
		}
	}
}
