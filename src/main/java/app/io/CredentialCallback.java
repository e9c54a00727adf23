/*
 * Reports realm status codes, picks a method from choices, and supplies credentials.
 */
package app.io;

public interface CredentialCallback {
	public void report(String realm, int code);
	public int selectMethod(String realm, String[] choices);
	public boolean getCredentials(String realm, String user, int request, String[] actual);

	public int getFlags();
}
