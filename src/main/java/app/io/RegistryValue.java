/*
 * Typed registry value whose constructor rejects data of the wrong class for its type code.
 * REG_UNKNOWN requires null data, and an unknown code throws. The offset and length are stored
 * unchecked, and the two-argument form uses 0 and -1.
 */
package app.io;

public class RegistryValue {
	private int type;
	private Object data;
	private int offset;
	private int length;

	public RegistryValue(int type, Object data, int offset, int length) {
		// Rejects a data object that does not match the type, for example a Long given with
		// REG_INT32, by throwing IllegalArgumentException. Nothing is stored in that case.
		switch (type) {
			case BaseRegistry.REG_UNKNOWN:
				if (data != null) {
					throw new IllegalArgumentException("Values with no type (IM_VALUE_TYPE_NONE) can't have any data!");
				}
				break;
			case BaseRegistry.REG_BINARY:
				if (!(data instanceof byte[])) {
					throw new IllegalArgumentException("Values data isn't an instance of byte[]!");
				}
				break;
			case BaseRegistry.REG_INT32:
				if (!(data instanceof Integer)) {
					throw new IllegalArgumentException("Values data isn't an instance of Integer!");
				}
				break;
			case BaseRegistry.REG_INT64:
				if (!(data instanceof Long)) {
					throw new IllegalArgumentException("Values data isn't an instance of Long!");
				}
				break;
			case BaseRegistry.REG_OBJECT:
				if (!(data instanceof String)) {
					throw new IllegalArgumentException("Values data isn't an instance of String!");
				}
				break;
			case BaseRegistry.REG_EXPAND_SZ:
				if (!(data instanceof String)) {
					throw new IllegalArgumentException("Values data isn't an instance of String (expand)!");
				}
				break;
			case BaseRegistry.REG_ARRAY:
				if (!(data instanceof String[])) {
					throw new IllegalArgumentException("Values data isn't an instance of String[]!");
				}
				// a single null entry is stored as an empty string
				String[] sary = (String[]) data;
				if ((sary.length == 1) && (sary[0] == null)) {
					sary[0] = "";
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown value data type!");
		}
		this.type = type;
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public RegistryValue(int type, Object data) {
		// Offset 0 and length -1 are used when no range is given.
		this(type, data, 0, -1);
	}
	public int getType() {
		return this.type;
	}

	public Object getData() {
		return this.data;
	}

	public int getOffset() {
		return this.offset;
	}

	public int getLength() {
		return this.length;
	}
}
