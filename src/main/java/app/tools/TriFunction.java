/*
 * Declares a single-method contract mapping three Object arguments to one Object result.
 */
package app.tools;

public interface TriFunction {
    Object apply(Object arg1, Object arg2, Object arg3);
}
