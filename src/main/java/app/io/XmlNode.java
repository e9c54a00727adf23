/*
 * Represents one XML element as a mutable tree node holding a name, text content, attributes in
 * insertion order, child elements, and comments keyed by how many children precede them. parse
 * turns UTF-8 bytes or a string into a tree by letting the root's parseElements read the first
 * element. For each child element it hands the remaining text to a new node, which reports how far
 * it consumed. toXmlString and toBytes walk the same tree back out through writeNode, putting
 * comments back between children at their recorded positions. decodeEntities and encodeEntities
 * convert between character references and plain characters on the way in and out.
 */
package app.io;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;

final public class XmlNode {
	/**
	 * Never null or empty: setName turns null or "" into ".", which writeNode prints as "root".
	 */
	private String name;
	/**
	 * Never null, since setContent maps null to "".
	 */
	private String content = "";
	/**
	 * KeyValuePair entries in first-insertion order; setAttribute updates an existing key in
	 * place, so output keeps that order.
	 */
	private Vector attributes;
	private Vector children;
	/**
	 * XmlComment entries, expected in ascending position order, which parsing produces because
	 * positions count the children parsed so far.
	 */
	private Vector comments;
	/**
	 * Null only for a tree root; writeNode emits the XML declaration for a node whose parent is
	 * null.
	 */
	private XmlNode parent = null;

	public XmlNode(String p_name) {
		setName(p_name);
		attributes = new Vector(11);
		children = new Vector(11);
		comments = new Vector(5);
	}

	/**
	 * Decodes the bytes as UTF-8 whatever encoding the declaration names, then parses the text.
	 */
	public static XmlNode parse(byte[] buffer, boolean makeEmpty) throws UnsupportedEncodingException, ParseException {
		return parse(new String(buffer, "UTF-8"), makeEmpty);
	}

	public static XmlNode parse(String input, boolean makeEmpty) throws ParseException {
		XmlNode root;

		// The root starts nameless and takes the first element's name when parseElements reads
		// into it, so the document element itself is the returned node.
		root = new XmlNode(null);

		// The test only checks that "<?xml " (the template's first six characters) occurs
		// somewhere in the input.
		if (input.indexOf(("<?xml version=\"%1;\" encoding=\"%2;\"?>").substring(0, 6)) >= 0) {
			// The one-element arrays carry the last name terminator and scan position between
			// parseElements and readName.
			root.parseElements(input, new char[1], new int[1]);
			return root;
		}

		// With makeEmpty true, non-XML input yields an empty node named ".".
		if (makeEmpty)
			return root;

		throw new ParseException("not an XML file", 0);
	}

	public String getName() {
		return name;
	}

	public void setName(String p_name) {
		if ((p_name == null) || (p_name.length() == 0))
			p_name = ".";
		name = p_name;
	}

	public void setContent(String p_text) {
		content = p_text != null ? p_text : "";
	}

	/**
	 * Accepts ASCII letters, '_' and a set of non-ASCII ranges: 'é' (0xE9) passes, while digits,
	 * '-' and ':' do not.
	 */
	public static boolean isNameStartChar(char c, String name) {
		if ((c >= 'a') && (c <= 'z'))
			return true;
		if ((c >= 'A') && (c <= 'Z'))
			return true;

		if (c == '_')
			return true;

		if ((c >= 0xC0) && (c <= 0xD6))
			return true;
		else if ((c >= 0xD8) && (c <= 0xF6))
			return true;
		else if ((c >= 0xF8) && (c <= 0x2FF))
			return true;
		else if ((c >= 0x370) && (c <= 0x37D))
			return true;
		else if ((c >= 0x37F) && (c <= 0x1FFF))
			return true;
		else if ((c >= 0x200C) && (c <= 0x200D))
			return true;
		else if ((c >= 0x2070) && (c <= 0x218F))
			return true;
		else if ((c >= 0x2C00) && (c <= 0x2FEF))
			return true;
		else if ((c >= 0x3001) && (c <= 0xD7FF))
			return true;
		else if ((c >= 0xF900) && (c <= 0xFDCF))
			return true;
		else if ((c >= 0xFDF0) && (c <= 0xFFFD))
			return true;
		return false;
	}

	/**
	 * Adds digits, '-', '.', 0xB7 and two combining ranges to the start characters, so every
	 * character of "a-1" is a name character while "-a" cannot start a name.
	 */
	public static boolean isNameChar(char c, String name)
	{
		if (isNameStartChar(c, name))
			return true;

		if ((c >= '0') && (c <= '9'))
			return true;
		else if (c == '-')
			return true;
		else if (c == '.')
			return true;
		else if (c == 0xB7)
			return true;

		else if ((c >= 0x300) && (c <= 0x36F))
			return true;
		else if ((c >= 0x203F) && (c <= 0x2040))
			return true;

		return false;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Sets the child's back-link, which makes writeNode treat it as non-root; the child is not
	 * taken out of any earlier parent's list.
	 */
	public void addChild(XmlNode p_node) {
		children.addElement(p_node);
		p_node.parent = this;
	}

	/**
	 * A comment at a position that already holds one is appended to it, so each position keeps at
	 * most one XmlComment.
	 */
	private void addComment(String p_comment, int p_pos) {
		int l_size = comments.size();
		for (int i = 0; i < l_size; i++) {
			XmlComment o_comment = (XmlComment) comments.elementAt(i);

			if (o_comment.getPosition() == p_pos) {
				o_comment.appendText(p_comment);
				return;
			}
		}

		comments.addElement(new XmlComment(p_comment, p_pos));
	}

	public XmlNode getChild(int p_index) {
		return (XmlNode) children.elementAt(p_index);
	}

	/**
	 * Unlike DomXmlObject's lookup, this match is exact and case-sensitive.
	 */
	public XmlNode findChild(String p_node_name) {
		if (children == null) {
			return null;
		}

		int l_count = children.size();

		for (int i = 0; i < l_count; i++) {
			XmlNode o_node = (XmlNode) children.elementAt(i);
			if (p_node_name.equals(o_node.name))
				return o_node;
		}
		return null;
	}

	public String getAttribute(String p_attr_key) {
		KeyValuePair attr = findAttribute(p_attr_key);
		if (attr == null)
			return null;
		else
			return (String) attr.getValue();
	}

	public String getAttributeOrDefault(String key, String defaultValue) {
		String value = getAttribute(key);
		return value == null ? defaultValue : value;
	}

	private KeyValuePair findAttribute(String p_attr_key) {
		int l_count = getAttributeCount();
		for (int i = 0; i < l_count; i++) {
			KeyValuePair attr = (KeyValuePair) attributes.elementAt(i);
			if (((String) attr.getKey()).equals(p_attr_key))
				return attr;
		}
		return null;
	}

	/**
	 * Replaces the value of an existing key in place, so a duplicate attribute in parsed input
	 * keeps the last value at the first key's position.
	 */
	public void setAttribute(String p_attr_key, String p_attr_value) {
		KeyValuePair attr = findAttribute(p_attr_key);
		if (attr != null) {
			attr.setValue(p_attr_value);
		} else {
			attributes.addElement(new KeyValuePair(p_attr_key, p_attr_value));
		}
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	public int getChildCount() {
		return children.size();
	}

	public void removeAllChildren() {
		children.removeAllElements();
	}

	/**
	 * Stored comment positions are not shifted when a child is removed.
	 */
	public void removeChild(int attr_num) {
		children.removeElementAt(attr_num);
	}

	/**
	 * Parses one element, starting at the first '<' in p_content, into this node and returns the
	 * index just past that element. The parent adds this index to its own offset. Before the tag
	 * it skips "<?...>" and comments; then it reads the name, the attributes, and content up to a
	 * closing tag, recursing into a fresh node for each child element.
	 */
	private int parseElements(String p_content, char[] terminator, int[] position) throws ParseException {
		if ((p_content != null) && (p_content.length() != 0)) {
			String l_attribute_key;
			int l_start;
			int l_inputlen = p_content.length();
			int l_children = 0;
			XmlNode o_node;
			int i = 0;

			while (i < l_inputlen) {
				i = p_content.indexOf('<', i);

				// Reaching the end with no further '<' returns the input length and leaves the
				// node unnamed.
				if (i == -1)
					return l_inputlen;

				i++;

				// Processing instructions such as the declaration are skipped by searching again
				// for the next '<'.
				if (p_content.charAt(i) == '?') {
					continue;
				} else if (p_content.startsWith("!--", i)) {
					int comment_end = p_content.indexOf("-->", i);
					if (comment_end < 0)
						throw new ParseException("A comment was not closed.", i);
					i = comment_end + 3;
					continue;
				} else {
					// readName sees the text only up to and including this tag's first '>', so its
					// name search cannot run into later tags.
					String node_name_complete = p_content.substring(0, p_content.indexOf('>', i) + 1);
					String node_name_unverified = readName(node_name_complete, i, NODE_START, terminator, position);
					i = position[0];

					// readName returns "a/" for "<a/>" and "a /" for "<a />"; the slash and spaces
					// are stripped, and the element ends here with no attributes or content.
					if (node_name_unverified.endsWith("/")) {
						setName(node_name_unverified.substring(0, node_name_unverified.length() - 1).trim());
						return i;
					} else {
						setName(node_name_unverified);
						break;
					}
				}
			}

			// A '>' terminator means the name ran to the end of the tag, so there are no
			// attributes; otherwise the name ended at a space and attributes follow.
			if (terminator[0] != '>')
				while (i < l_inputlen) {
					char c = p_content.charAt(i);
					if (terminator[0] == '/') {
						System.out.println("HOB.CUC: c_xmlnode_hob.parse() dead position 1!");
						setContent("");
						if (c == '>')
							return i++;
						else
							throw new ParseException("PnodeError 1", i);
					}
					// A '/' here is taken as "/>", so the returned index skips two characters and
					// lands just past the '>'.
					if (c == '/')
						return i += 2;
					if (c == '>') {
						i++;
						break;
					}
					if ((c != ' ') && (c != '\n') && (c != '\t') && (c != '\r')) {
						// The key is everything from here up to the next '=', untrimmed, so a
						// space before '=' stays in the key.
						l_attribute_key = readName(p_content.substring(0, p_content.indexOf('>', i) + 1), i, NODE_ATTRIBUTE_KEY, terminator, position);
						i = position[0];
						switch (terminator[0]) {
							case '\n':
							case '\r':
							case ' ':
								i++;
								if (p_content.charAt(i) != '=')
									continue;
								break;
							case '=':
								break;
							default:
								continue;
						}
						// A value must start with a quote right after '='; otherwise nothing is
						// stored and scanning resumes at that character.
						if (!((p_content.charAt(i) == '"') || (p_content.charAt(i) == '\'')))
							continue;
						i++;
						StringBuffer l_attr_value = new StringBuffer();
						// Collects characters until the first '"' or '\'', so a value opened with
						// one kind of quote ends at either kind.
						while (i < l_inputlen) {
							int j = p_content.charAt(i++);
							// Only characters below '0' need checks, since '&' and both quote
							// characters lie below it.
							if (j < '0') {
								if (j == '&') {
									// The character after '&' is consumed, and substring(i - 1,
									// ...) starts at it, so "&#60;" yields "#60" and "&amp;"
									// yields "amp" for entityCode.
									char next_char = p_content.charAt(i++);
									if (next_char != '#')
										System.err.println("PNodeError 2");

									int semicolon_pos = p_content.indexOf(';', i);
									if (semicolon_pos != -1) {
										// Numeric references such as "&#38;" and the predefined
										// named entities are decoded here. The reference runs up
										// to the next ';', and an unknown name throws.
										Integer entity_code = Integer.valueOf(entityCode(p_content.substring(i - 1, semicolon_pos)));
										// This moves i onto the ';', which is then consumed, so
										// the decoded character replaces the whole reference; a
										// decoded quote is appended rather than ending the value.
										i += semicolon_pos - i;

										char cnext_char = p_content.charAt(i++);

										if (cnext_char == ';') {
											j = entity_code.intValue();
										} else {
											System.err.println("PNodeError 2");
										}
									} else {
										System.err.println("PNodeError 2");
									}

								} else if ((j == '"') || (j == '\''))
									break;
							}
							l_attr_value.append((char) j);
						}
						// Values are stored decoded; writeNode encodes them again on output.
						setAttribute(l_attribute_key, l_attr_value.toString());
						continue;
					}
					i++;
				}

			// l_text gathers text that precedes comments, so text split by a comment is joined;
			// text just before a child element is not added to it.
			StringBuffer l_text = new StringBuffer();
			while (i < l_inputlen) {
				char c = p_content.charAt(i);
				l_start = i;
				// l_pos is the next '<', which opens the closing tag, a comment or a child
				// element.
				int l_pos = p_content.indexOf('<', i);

				// For "</", the text up to the '<', without any comments, is taken as the content, and the returned index
				// lies just past the closing tag's '>'.
				if (p_content.charAt(l_pos + 1) == '/') {
					// Only a childless element keeps text: "<a>x<!--c-->y</a>" gets content "xy"
					// and one comment at position 0. The closing tag's name is skipped unread, and
					// an undecodable reference leaves the raw text.
					if (getChildCount() == 0) {
						try {
							setContent(decodeEntities(l_text.toString() + p_content.substring(l_start, l_pos), 0));
						} catch (Exception e) {
							System.err.println("convert_xmlentities_to_string failed!");
							setContent(l_text.toString() + p_content.substring(l_start, l_pos));
						}
					}

					l_pos += 2;
					return (p_content.indexOf('>', l_pos) + 1);
				} else if (p_content.substring(l_pos + 1, l_pos + 4).equals("!--")) {
					// comment
					l_text.append(p_content.substring(l_start, l_pos));
					int comment_end = p_content.indexOf("-->", l_pos);
					String comment = p_content.substring(l_pos + 4, comment_end);

					if (comment_end < 0)
						throw new ParseException("A comment was not closed.", l_pos);

					// The position is the number of child elements parsed so far, which writeNode
					// uses to put the comment back between the same children.
					addComment(comment, l_children);
					i = comment_end + 3;
					continue;
				}

				o_node = new XmlNode(null);
				o_node.parent = this;

				// The child parses a substring that begins at its own '<' and returns an index
				// relative to it, so adding that to l_pos gives the absolute index after the
				// child.
				l_pos += o_node.parseElements(p_content.substring(l_pos), terminator, position);
				addChild(o_node);
				l_children++;

				i = l_pos;

				// A child that consumed the rest of the input ends this element too.
				if (i >= l_inputlen) {
					System.out.println("HOB.CUC: c_xmlnode_hob.parse() > dead position 2!");
					return p_content.length();
				}
			}
			return i;
		} else {
			// Empty or null input leaves the node named "." and consumes nothing.
			setName(null);
			return 0;
		}
	}

	/**
	 * Reads from p_start up to a mode-specific stop character, sets terminator[0] to that
	 * character and output_length[0] to the index just past it. NODE_START picks the mode: a space
	 * with no '/', or with non-blank text between the space and the '/', means attributes follow,
	 * so the name stops at the space. Otherwise it falls through to NODE_END and stops at '>'. For
	 * "<a b="1">" that gives "a" with ' ', and for "<a />" it gives "a /" with '>'.
	 */
	private String readName(String p_node, int p_start, int p_node_name_type, char[] terminator, int[] output_length) {
		int l_term;
		switch (p_node_name_type) {
			case NODE_TAG_NAME:
				l_term = p_node.indexOf(' ', p_start);
				terminator[0] = ' ';
				break;
			case NODE_START:
				int first_space = p_node.indexOf(' ', p_start);
				int first_slash = p_node.indexOf('/', p_start);

				if (first_space >= 0) {
					if (first_slash < 0) {
						return readName(p_node, p_start, NODE_TAG_NAME, terminator, output_length);
					} else {
						if (!p_node.substring(first_space, first_slash).trim().equals("")) {
							return readName(p_node, p_start, NODE_TAG_NAME, terminator, output_length);
						}
					}
				}

			// Reached directly or by falling through from NODE_START when the tag has no attribute
			// text.
			case NODE_END:
				l_term = p_node.indexOf('>', p_start);
				terminator[0] = '>';
				break;
			case NODE_ATTRIBUTE_KEY:
				l_term = p_node.indexOf('=', p_start);
				terminator[0] = '=';
				break;
			default:
				throw new IllegalArgumentException("Unknown node name type!");
		}
		// With no stop character found, l_term is -1 and the substring call throws
		// StringIndexOutOfBoundsException.
		output_length[0] = l_term + 1;
		return p_node.substring(p_start, l_term);
	}

	/**
	 * Recursively replaces numeric references "&#N;" and "&#xH;" and the predefined named entities
	 * from start_index on. Each step resumes just after the inserted character, so a decoded '&' is
	 * never decoded again. Unknown names and a missing ';' throw.
	 */
	public static String decodeEntities(String input, int start_index) {
		try {
			// Empty input returns at once; when no '&' remains after start_index the input comes
			// back unchanged, which ends the recursion.
			if (input.length() == 0)
				return "";
			String l_rest = input.substring(start_index);
			int amp_index = l_rest.indexOf('&');
			if (amp_index < 0) {
				return input;
			}
			String rest_only = l_rest.substring(amp_index, l_rest.length());
			int semicolon_index = rest_only.indexOf(';');
			if (semicolon_index < 0) {
				throw new Exception();
			}
			StringBuffer buffer = new StringBuffer();

			String word = rest_only.substring(1, semicolon_index);

			// The prefix up to the '&' is copied as is, including characters decoded in earlier
			// steps.
			buffer.append(input.substring(0, amp_index + start_index));
			if (word.length() > 0) {
				// Example: in "a&#60;b", "&#60;" becomes '<', giving "a<b".
				buffer.append((char) entityCode(word));
				// Skips the '&', the word and the ';', that is 1 + word length + 1 characters; in
				// "a&#60;b" that is 5, resuming at "b".
				buffer.append(input.substring(start_index + amp_index + 1 + word.length() + 1, input.length()));
				// Each reference adds one level of recursion.
				return decodeEntities(buffer.toString(), start_index + amp_index + 1);
			} else {
				throw new Exception();
			}
		} catch (Throwable $x) {
			// A missing ';', an empty word and entityCode's NumberFormatException all arrive here
			// and are rethrown undeclared; parseElements catches them and keeps the raw text.
			throw $rt($x);
		}
	}

	/**
	 * Emits everything from start_index on, so the prefix before start_index is dropped. Markup
	 * characters, quotes, C1 controls and char 25 are written as decimal references, for example
	 * '<' becomes "&#60;".
	 */
	public static String encodeEntities(String p_string, int start_index) {

		if (p_string.length() == 0)
			return "";

		String l_rest = p_string.substring(start_index);

		StringBuffer buffer = new StringBuffer();
		int length = l_rest.length();
		for (int i = 0; i < length; i++) {
			char c = l_rest.charAt(i);

			// Every other character, including non-ASCII letters, is copied unchanged: "a&b"
			// becomes "a&#38;b", which decodeEntities turns back into "a&b".
			if ((c == '&') || (c == '<') || ((c >= 127) && (c <= 159)) || (c == '"') || (c == '>') || (c == '\'') || (c == '"') || (c == 25)) {
				buffer.append("&#");
				buffer.append(Integer.toString(c));
				buffer.append(';');
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Encodes the serialized tree as UTF-8; if that fails, the error is printed and null is
	 * returned.
	 */
	public byte[] toBytes(int output_flags) {
		byte[] l_buffer = null;
		try {
			l_buffer = toXmlString(output_flags).getBytes("UTF8");
		} catch (Exception exception) {
			System.err.println("Exception in c_xmlnode_hob: " + exception.toString());
		}
		return l_buffer;
	}

	public String toXmlString(int output_flags) {
		return writeNode("", null, output_flags);
	}

	/**
	 * Builds this element's text in order: the declaration if there is no parent, then a newline
	 * and indent, the start tag with attributes, the encoded content, the children one tab deeper
	 * with comments between them, and the end tag. p_header, when given to a parentless node,
	 * follows the declaration on its own line; toXmlString passes null.
	 */
	private String writeNode(String p_indent, String p_header, int output_flags) {
		StringBuffer l_print_buffer = new StringBuffer();

		String l_node_name = name;

		if (parent == null) {
			// The declaration comes from this template and the values "1.0" and "UTF-8" through
			// CoreUtils.fillTemplateTwo; parse looks for the template's first six characters.
			l_print_buffer.append(CoreUtils.fillTemplateTwo("<?xml version=\"%1;\" encoding=\"%2;\"?>", "1.0", "UTF-8"));
			if (p_header != null) {
				l_print_buffer.append("\n");
				l_print_buffer.append(p_header);
			}
		}

		int l_attr_count = getAttributeCount();
		int l_comment_count = comments.size();
		int l_child_count = children.size();

		// Nameless nodes, stored as ".", are written as "root".
		if (l_node_name.equals("."))
			l_node_name = "root";

		// The short "<x/>" form is used only for nodes with no attributes, comments, children or
		// content.
		if ((content.length() == 0) && (l_attr_count <= 0) && (l_comment_count <= 0) && (l_child_count <= 0))
			if ((output_flags & OUTPUT_EMPTY_SIMPLE_ELEMENTS_IN_SHORT_FORM) != 0) {
				l_print_buffer.append("\n" + p_indent + "<" + l_node_name + "/>");
				return l_print_buffer.toString();
			}

		l_print_buffer.append("\n" + p_indent);

		l_print_buffer.append("<" + l_node_name);

		Enumeration keys = attributes.elements();

		String key;
		while (keys.hasMoreElements()) {
			l_print_buffer.append(' ');
			key = (String) ((KeyValuePair) keys.nextElement()).getKey();
			l_print_buffer.append(key);
			l_print_buffer.append("=\"");
			// Attribute values are written with entity encoding.
			l_print_buffer.append(encodeEntities(String.valueOf(getAttribute(key)), 0));
			l_print_buffer.append('\"');
		}

		// With OUTPUT_EMPTY_ELEMENTS_IN_SHORT_FORM, a node that has attributes but no content,
		// children or comments closes as "<x a="1" />".
		if ((content.length() == 0) && (l_child_count <= 0) && (l_comment_count <= 0) && ((output_flags & OUTPUT_EMPTY_ELEMENTS_IN_SHORT_FORM) != 0)) {
			l_print_buffer.append(" />");
			return l_print_buffer.toString();
		} else
			l_print_buffer.append('>');

		// Content follows the '>' directly, so a childless node's text gains no surrounding
		// whitespace.
		l_print_buffer.append(encodeEntities(getContent(), 0));

		int[] comment_locations = null;

		// Comment positions are copied into an array so the loop can compare them with the running
		// child index.
		if (l_comment_count > 0) {
			comment_locations = new int[l_comment_count];
			for (int i = 0; i < l_comment_count; i++) {
				XmlComment o_comment = (XmlComment) comments.elementAt(i);
				comment_locations[i] = o_comment.getPosition();
			}
		}

		String l_prepend = p_indent + "\t";

		String print_child;

		int l_comment_pos = 0;
		int l_child_pos = 0;

		// Before each child index k, and once more after the last child, the next stored comment
		// is written if its position equals k. With comments at positions 0 and 1 around one child
		// c, the order is comment, c, comment. This relies on ascending positions with one comment
		// per position, and a comment whose position exceeds the child count is not written.
		while (true) {
			if ((comment_locations != null) && (l_comment_pos < l_comment_count) && (l_child_pos == comment_locations[l_comment_pos])) {
				XmlComment o_comment = (XmlComment) comments.elementAt(l_comment_pos);
				l_print_buffer.append("\n" + p_indent + "\t" + "<!--" + o_comment.getText() + "-->");
				l_comment_pos++;
			}

			if (l_child_pos == l_child_count)
				break;

			print_child = ((XmlNode) children.elementAt(l_child_pos++)).writeNode(l_prepend, null, output_flags);
			if (print_child.length() > 0)
				l_print_buffer.append(print_child);
			continue;
		}

		// The end tag goes on its own line only when children were written; otherwise it follows
		// the content.
		if (l_child_count > 0)
			l_print_buffer.append("\n" + p_indent);

		l_print_buffer.append("</");
		l_print_buffer.append(l_node_name);
		l_print_buffer.append('>');
		return l_print_buffer.toString();
	}

	/**
	 * Maps the five predefined names, "#xH" hex and "#N" decimal references to a code, so "#x3C"
	 * and "#60" both give 60; any other word throws NumberFormatException, and callers cast the
	 * code to char.
	 */
	private static int entityCode(String p_word) {
		if (p_word.equals("amp"))
			return '&';
		if (p_word.equals("lt"))
			return '<';
		if (p_word.equals("gt"))
			return '>';
		if (p_word.equals("quot"))
			return '"';
		if (p_word.equals("apos"))
			return '\'';
		if (p_word.startsWith("#x"))
			return Integer.parseInt(p_word.substring(2), 16);
		if (!p_word.startsWith("#"))
			throw new NumberFormatException(p_word);
		return Integer.parseInt(p_word.substring(1), 10);
	}

	// Throws any throwable without declaring it.
	private static <T extends Throwable> RuntimeException $rt(Throwable $x) throws T {
		throw (T) $x;
	}

	/**
	 * Selectors for readName's stop character: space, '>', tag-start detection and '='
	 * respectively.
	 */
	final private static char NODE_TAG_NAME = 1;
	final private static char NODE_END = 2;
	final private static char NODE_START = 3;
	final private static char NODE_ATTRIBUTE_KEY = 4;
	/**
	 * 0x1 writes nodes with no content, attributes, comments or children as "<x/>"; 0x2 writes
	 * nodes with no content, comments or children as "<x ... />". 0x1 is checked first.
	 */
	final public static int OUTPUT_EMPTY_SIMPLE_ELEMENTS_IN_SHORT_FORM = 0x1;
	final public static int OUTPUT_EMPTY_ELEMENTS_IN_SHORT_FORM = 0x2;
}
