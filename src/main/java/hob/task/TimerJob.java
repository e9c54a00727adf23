/*
 * Linked-list node for one JobTimer entry holding its due time, interval in milliseconds,
 * remaining repeat count, handler and payload; the timer sets handler to null once the job is
 * removed.
 */
package hob.task;

public class TimerJob {
  TimerJob next;
  long dueTime;
  int interval;
  int repeatCount;
  JobHandler handler;
  Object payload;

  TimerJob(int interval, int repeatCount, JobHandler handler, Object payload) {
    // The first run is due one interval after the job is created.
    this.dueTime = System.currentTimeMillis() + interval;
    this.interval = interval;
    this.repeatCount = repeatCount;
    this.handler = handler;
    this.payload = payload;
  }

  public Object getPayload() {
    return payload;
  }

  public int getRepeatCount() {
    return repeatCount;
  }

  /**
   * Leaves the due time already set unchanged; the new interval applies from the next run onward.
   */
  public void setInterval(int interval) {
    this.interval = interval;
  }
}
