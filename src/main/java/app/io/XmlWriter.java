package app.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A profile defining XML serialization for a document type.
 */
public abstract class XmlWriter {
/**
 * Writes a document header into a ByteReader.
 */
	abstract void writeHeader(ByteReader buffer, int version, int mcDmddVersionId);

/**
 * Writes XML into an output stream.
 */
	abstract void writeTo(ByteReader reader, OutputStream out, int level) throws IOException;

/**
 * Writes XML into a DataOutput.
 */
	abstract void writeTo(ByteReader reader, DataOutput out, int level) throws IOException;

/**
 * Gets the format of this profile.
 */
	abstract int getFormat();

/**
 * Returns true if the profile can handle the given reader's content.
 */
	abstract boolean accepts(ByteReader reader);

	/**
	 * Pushes out any output still buffered by the writeTo methods.
	 */
	abstract void flush();
}
