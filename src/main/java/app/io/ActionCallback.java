/*
 * Callback that receives an action object together with a plain data object.
 */
package app.io;

public interface ActionCallback {
	public void accept(Object action, Object pojo);
}
