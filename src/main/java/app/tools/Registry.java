package app.tools;

import java.util.Hashtable;
import java.util.Locale;

/**
 * This is a Registry, which stores arbitrary Objects in
 * a flat hierarchy, accessable by exact (and case- 
 * sensitive) names.
 * Includes a convenience method for locale access.
 */

public class Registry {
	
	/**
	 * Created lazily on first access through getTable, so code reading this field directly may see
	 * null before any lookup or store.
	 */
	public static Hashtable table = null;
	
	static final Hashtable getTable () {
		if (table == null) table = new Hashtable();
		return table;
	}
	
	public static final Object lookup (String name) {
		return getTable ().get (name);
	}
	
	public static final Object store (String name, Object value) {
		return getTable ().put (name, value);
	}

    /** 
    * A convenience method, 
    * returns (from the Registry object!!) the associated locale or
    * if this is null the default locale
    */
    public static final Locale getLocale() {
        // A stored value under "locale" that is not a Locale makes the cast below throw
        // ClassCastException.
        Object locale = Registry.lookup("locale");
        if (locale==null)
          return Locale.getDefault();
        else 
          return (java.util.Locale) locale;
    }

}
