package app.io;

public interface CredentialCallback {
	public void writeKey(String key, int idx);
	public int readNames(String key, String[] values);
	public boolean matchNames(String cName, String key, int maxNames, String[] values);

	public int getCount();
}
