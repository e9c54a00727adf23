package app.io;

/**
 * Comment text plus its position: how many sibling elements preceded it.
 */
class XmlComment {
	private String text;
	private int position;

	protected XmlComment(String p_text, int p_position) {
		text = p_text;
		position = p_position;
	}

	protected String getText() {
		return text;
	}

	protected int getPosition() {
		return position;
	}

	/**
	 * Joins a second comment at the same position so that, once wrapped in "<!--" and "-->", "a"
	 * plus "b" prints as "<!--a--><!--b-->".
	 */
	protected void appendText(String p_text) {
		text = new StringBuffer().append(text).append("--><!--").append(p_text).toString();
	}
}
