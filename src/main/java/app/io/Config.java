/*
 * Answers whether a named native library can be used.
 */
package app.io;

public interface Config {
	public boolean isLibraryAvailable(String name);
}
