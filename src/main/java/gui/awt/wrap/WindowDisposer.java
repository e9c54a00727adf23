package gui.awt.wrap;

/**
 * Disposes the window of its owner.
 */
class WindowDisposer implements Runnable
{
	private final WindowController owner;

	WindowDisposer(WindowController owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		// This runs on the event queue thread when posted by WindowController.flushEvents.
		owner.getWindow().dispose();
	}

}
