package hob.ui;

/**
* A paintable object provides a collection of tagged values
* looked up by key.
*/

public interface Paintable {
Object setProperty(String key, Object value);
Object getProperty(String key);
}
