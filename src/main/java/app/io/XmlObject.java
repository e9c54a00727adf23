package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public abstract class XmlObject {
	private static final String[] EMPTY_PATH = new String[0];
	/**
	 * An empty string gives no segments. Unlike BaseRegistry.splitPath, empty pieces between
	 * slashes are kept.
	 */
	private static String[] splitPath(String s) {
		if (s.length() == 0) {
			return EMPTY_PATH;
		}
		return CoreUtils.split(s, '/');
	}

	/**
	 * Loads the document from the given stream.
	 */
	public abstract void load(InputStream in) throws IOException, ParseException;
	/**
	 * Get root-object.
	 */
	public abstract Object getRoot();

	/**
	 * Get the property of a leaf-object within the xml.
	 * Throws an exception if the containing node is not found.
	 */
	public final String getValue(String key) {
		// The last segment names the property and the ones before it the node: "a/b/c" reads
		// property "c" of node "a/b".
		String[] path = splitPath(key);
		int lidx = path.length - 1;
		Object node = this.findNodeAt(this.getRoot(), path, lidx, false);
		if (node == null) {
			// The undeclared checked Exception reaches the caller unchanged.
			throw rethrow(new Exception("key not found"));
		}
		return this.getProperty(node, path[lidx]);
	}
	/**
	 * obtain all keys from a directory in the xml
	 */
	public final String[] getKeys(String uri) {
		Object node = this.findNodeFromRoot(uri, false);
		if (node == null) {
			throw rethrow(new Exception("key not found"));
		}
		return this.listChildren(node);
	}

	public abstract String[] listChildren(Object node);
	public final Object findNode(Object root, String uri, boolean next) {
		String[] path = splitPath(uri);
		// Walks all segments, whereas getValue stops one short.
		return this.findNodeAt(root, path, path.length, next);
	}
	public final Object findNodeFromRoot(String uri, boolean next) {
		return findNode(this.getRoot(), uri, next);
	}
	public abstract Object findNodeAt(Object node, String[] path, int off, boolean next);

	public abstract String nodeName(Object node);
	public abstract Object[] getChildren(Object node);
	public abstract boolean isLeaf(Object node);
	public abstract String getText(Object node);
	public abstract String getTypeName(Object node);
	public abstract String getProperty(Object node, String k);

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original Throwable is thrown. The
		// RuntimeException return type lets callers write "throw rethrow(...)".
		throw (T) thrown;
	}
}
