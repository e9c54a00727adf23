/*
 * Handle for one registry key: a name, an optional parent, access flags and a second name that can
 * replace the first. The access flags start at 0, so a node is not writable until setAccessFlags
 * sets the KEY_WRITE bit. setCachedName replaces only the second name and drops the parent link;
 * after that, getParent throws for the key.
 */
package app.io;

public abstract class Node {
	private String name;
	private Node parent;
	private String cachedName;
	private int accessFlags;
	protected Node(Node parent, String name) {
		this.parent = parent;
		this.setName(name);
	}
	public final String getName() {
		return this.name;
	}

	/**
	 * Resets the cached name too, so both names match after each call.
	 */
	protected final void setName(String name) {
		this.name = name;
		this.cachedName = name;
	}

	final String getCachedName() {
		return this.cachedName;
	}
	public final Node getParent() throws RegistryAccessException {
		if (this.parent == null) {
			throw new RegistryAccessException(new StringBuffer().append("The key '").append(this.getName()).append("' has no parent key!").toString());
		}
		return this.parent;
	}

	public boolean isWritable() {
		return (this.getAccessFlags() & BaseRegistry.KEY_WRITE) == BaseRegistry.KEY_WRITE;
	}

	protected final void checkWritable() throws RegistryAccessException {
		if (!this.isWritable()) {
			throw new RegistryAccessException("access denied");
		}
	}

	void setAccessFlags(int accessFlags) {
		this.accessFlags = accessFlags;
	}

	protected int getAccessFlags() {
		return this.accessFlags;
	}

	void setCachedName(String cachedName) {
		this.cachedName = cachedName;
		// Once the parent link is dropped, getParent throws for this key.
		this.clearParent();
	}

	void clearParent() {
		this.parent = null;
	}

}
