/*
 * Declares one callback that turns a new state, a timeout object and the previous state into an
 * int.
 */
package hob.rdpsound;

interface EventProcessor
{
 public int process(int newState, Object timeout, int previousState);
}
