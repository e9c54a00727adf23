/*
 * Callback that JobTimer's thread calls each time a job falls due.
 */
package hob.task;

public interface JobHandler {
  void handle(TimerJob job);
}
