package hob.print;

public interface PrintStateListener {
	
	/**
	 * notifyState is called by the output device to signal when
	 * the output is ready to accept more data (or if it is closed).
	 */
	void notifyState(int state);
}
