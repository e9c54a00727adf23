/*
 * Handles an integer window command and reports whether it was consumed.
 */
package hob.ui;

import java.awt.Window;

public interface WindowCommandHandler
{
	public boolean handleCommand(Window wnd,int cmd);
}
