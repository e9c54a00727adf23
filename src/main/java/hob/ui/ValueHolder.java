/*
 * Value widget that also consumes values and reports a value count.
 */
package hob.ui;

public interface ValueHolder extends ValueComponent, Consumer
{
	int getValueCount();
}
