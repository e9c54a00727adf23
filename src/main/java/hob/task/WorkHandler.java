/*
 * Work callback run on a WorkThread with the function code and argument given to dispatch.
 */
package hob.task;

public interface WorkHandler {
  void execute(int function, Object argument);
}
