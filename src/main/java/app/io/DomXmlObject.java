/*
 * Implements XmlObject over an XmlNode tree: load reads the whole stream, parses it as UTF-8 XML
 * and keeps the resulting root. The other methods take that root, or any node reached from it, as
 * an untyped Object and cast it back to XmlNode. They then answer questions about names, text and
 * children. Path lookup goes through resolvePath, which matches each step against child names
 * without regard to case and can create missing children on the way.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class DomXmlObject extends XmlObject {
	private XmlNode root;

	/**
	 * Returns the first child whose name equals name ignoring case, or null when none does; the
	 * scan follows child order, so with duplicate names the earliest wins.
	 */
	private static XmlNode findChildByName(XmlNode node, String name) {
		int n = node.getChildCount();
		for (int i = 0; i < n; i++) {
			XmlNode child = node.getChild(i);
			if (name.equalsIgnoreCase(child.getName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Walks the first pathLen entries of path from root, one child level per entry. With create
	 * true each missing step is added as a new empty child, so the walk ends on a node; with
	 * create false the first missing step returns null. For example, path {"a","b"} under a root
	 * whose only child is "A" reaches A's child "b", newly created if create is true.
	 */
	static XmlNode resolvePath(XmlNode root, String[] path, int pathLen, boolean create) {
		XmlNode node = root;

		for (int i = 0; i < pathLen; i++) {

			String pathItemName = path[i];
			XmlNode newNode = findChildByName(node, pathItemName);
			if (newNode == null) {
				if (!create) {

					return null;
				}

				newNode = new XmlNode(pathItemName);
				node.addChild(newNode);
			}
			node = newNode;
		}

		return node;
	}

	public void load(InputStream in) throws IOException,
			ParseException {
		// The whole stream is read into memory before parsing; makeEmpty false makes input lacking
		// "<?xml " a ParseException rather than an empty tree.
		byte[] bytes = IoUtil.readAndClose(in);
		root = XmlNode.parse(bytes, false);

	}

	public XmlNode getRoot() {
		return root;
	}

	public Object getRootObject() {
		return root;
	}

	public Object findNodeAt(Object e, String[] path, int pathLen, boolean l_child_creation) {
		XmlNode root = (XmlNode) e;
		// An empty path yields the given node itself without consulting l_child_creation.
		if (pathLen == 0)
			return root;

		return resolvePath(root, path, pathLen, l_child_creation);
	}

	public String[] listChildren(Object e) {
		XmlNode node = (XmlNode) e;
		int n = node.getChildCount();

		// Names and contents are interleaved, two entries per child: index 2k holds child k's name
		// and 2k+1 its text, so two children give a four-element array.
		String[] rv = new String[n << 1];
		int j = 0;
		for (int i = 0; i < n; i++) {
			XmlNode child = node.getChild(i);
			rv[j++] = child.getName();
			rv[j++] = child.getContent();
		}

		return rv;
	}

	public String nodeName(Object e) {
		return ((XmlNode) e).getName();
	}

	public Object[] getChildren(Object e) {
		XmlNode node = (XmlNode) e;
		int n = node.getChildCount();
		XmlNode[] rv = new XmlNode[n];
		for (int i = 0; i < n; i++)
			rv[i] = node.getChild(i);

		return rv;
	}

	public boolean isLeaf(Object e) {
		XmlNode node = (XmlNode) e;
		// A node counts as a leaf when it has text or when it has no children; parsing stores text
		// only on childless elements.
		if (node.getContent().length() != 0)
			return true;

		if (node.getChildCount() == 0)
			return true;

		return false;
	}

	public String getTypeName(Object e) {
		return ((XmlNode) e).getName();
	}

	public String getText(Object e) {
		return ((XmlNode) e).getContent();
	}

	public String getProperty(Object e, String name) {
		try {
			XmlNode root = (XmlNode) e;
			// The lookup ignores case; a missing child raises the Exception below, which $rt
			// rethrows unchecked, so callers receive an undeclared checked Exception.
			XmlNode val = findChildByName(root, name);

			if (val == null) {
				throw new Exception("value not found");
			} else {
				return val.getContent();
			}
		} catch (Throwable $x) {
			throw $rt($x);
		}

	}

	// Throws any throwable without declaring it.
	private static <T extends Throwable> RuntimeException $rt(Throwable $x) throws T {
		throw (T)$x;
	}

}
