/*
 * Single-method sink that accepts one object value.
 */
package hob.ui;

public interface Consumer
{
	void consume(Object value);
}
