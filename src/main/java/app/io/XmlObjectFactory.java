/*
 * Builds an XmlObject by reflectively loading and instantiating a named class, falls back to
 * DomXmlObject when that throws, then loads the stream into it.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class XmlObjectFactory {
	private static XmlObject createParser() {
		try {
			return (XmlObject) CoreUtils.loadClassInPackage("hob.cuc", "c_xmlobject_dom")
					.newInstance();
		} catch (Throwable x) {
			// Any throwable goes to CoreUtils.rethrowIfThreadDeath; if that returns, the built-in
			// DomXmlObject is used.
			CoreUtils.rethrowIfThreadDeath(x);
			return new DomXmlObject();
		}
	}

	public static XmlObject parse(InputStream in) throws IOException,
			ParseException {
		XmlObject rv = createParser();
		rv.load(in);
		return rv;
	}
}
