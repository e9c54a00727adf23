package hob.print;

public interface PrintOutput {

	/**
	 * Attempt to write len bytes of buffer, starting at offset, to the output
	 */
	void write(byte[] buffer, int offset, int len);
	
	/**
	 * Set an output property 
	 */
	void setProperty(int key, Object obj);
	
	/**
	 * start operation on this output
	 */
	void start();
	
}
