package hob.ui;

/**
* A paintable object provides a collection of tagged values
* looked up by key.
*/

public interface Paintable {
Object getValueOr(String key, Object defaultValue);
Object getValue(String key);
}
