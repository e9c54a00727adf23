/*
 * Runs a job's payload as a Runnable; any other payload type makes the cast throw.
 */
package hob.task;

class RunnableJobHandler implements JobHandler {
  public void handle(TimerJob job) {
    Runnable runnable = (Runnable) job.getPayload();
    runnable.run();
  }
}
