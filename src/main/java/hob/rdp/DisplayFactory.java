package hob.rdp;

/**
 * Factory for display drivers.
 */
public abstract class DisplayFactory {

    /**
     * Creates a new display driver instance.
     *
     * @param screenWidth the screen width
     * @param screenHeight the screen height
     * @param options the options
     * @return the new display driver
     */
    public abstract DisplayDriver createDisplay(int screenWidth, int screenHeight, int options);

    /**
     * Opens the factory.
     */
    public abstract void open();

    /**
     * Closes the factory.
     */
    public abstract void close();
}
