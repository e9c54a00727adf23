/*
 * Runs scheduled jobs on one background thread, shared through a lazily created singleton.
 * schedule pushes a job onto a linked list and starts the thread if none is running, or else wakes
 * it. run keeps picking the job with the earliest due time, waits until then and calls its handler
 * outside the lock. It then removes the job on failure or once its repeat count is used up, or
 * else moves its due time forward by its interval. A null handler marks a removed job, and the
 * thread ends when a ten-second wait leaves the list empty.
 */
package hob.task;

import app.io.CoreUtils;

public class JobTimer implements Runnable {

  /**
   * Shared handler for the Runnable overload; it casts each payload to Runnable.
   */
  private static final RunnableJobHandler defaultHandler = new RunnableJobHandler();

  private static JobTimer instance;

  private Thread thread;
  private boolean running;
  /**
   * Head of an unordered singly linked list of jobs, newest first, guarded by this object's
   * monitor.
   */
  private TimerJob jobs;

  public static synchronized JobTimer getInstance() {
    if (instance == null) {
      instance = new JobTimer();
    }

    return instance;
  }

  private static synchronized void clearInstance(JobTimer timer) {
    if (instance == timer) {
      instance = null;
    }
  }

  /**
   * Interval is in milliseconds and the first run comes one interval from now; a positive
   * repeatCount such as 3 runs the job three times, a negative one repeats without end.
   */
  public TimerJob schedule(int interval, int repeatCount, JobHandler handler, Object payload) {
    TimerJob job = new TimerJob(interval, repeatCount, handler, payload);
    synchronized (this) {
      job.next = jobs;
      jobs = job;

      if (!running) {
        running = true;
        thread = new Thread(this, "Nexa timer thread");
        thread.start();
      } else {
        // Wakes run so it rescans, since the new job may fall due before the one it is waiting
        // for.
        notify();
      }

      return job;
    }
  }

  public TimerJob schedule(int interval, int repeatCount, Runnable runnable) {
    return schedule(interval, repeatCount, defaultHandler, runnable);
  }

  /**
   * The check before the lock is a quick exit; the check inside it covers a job removed by another
   * thread in between, so cancelling an already removed job does nothing.
   */
  public void cancel(TimerJob timerJob) {
    if (timerJob.handler == null) {
      return;
    }

    synchronized (this) {
      if (timerJob.handler == null) {
        return;
      }
      removeJob(timerJob);
      notify();
    }
  }

  /**
   * Callers hold the monitor. Clearing handler is what lets run and cancel treat the job as gone;
   * a job with a handler that is not in the list throws.
   */
  private void removeJob(TimerJob timerJob) {
    if (timerJob.handler == null) {
      return;
    }

    TimerJob prevJob = null;
    TimerJob currentJob = jobs;
    for (; currentJob != null; currentJob = currentJob.next) {
      if (currentJob == timerJob) {
        if (prevJob == null) {
          jobs = currentJob.next;
        } else {
          prevJob.next = currentJob.next;
        }
        timerJob.handler = null;
        return;
      }
      prevJob = currentJob;
    }

    throw new IllegalArgumentException("Job is not part of this timer");
  }

  public void run() {

    try {
      while (true) {
        TimerJob nearJob = null;
        long nearTime = Long.MAX_VALUE;
        JobHandler handler;
        synchronized (this) {
          for (TimerJob currentJob = jobs; currentJob != null; currentJob = currentJob.next) {
            // Strict comparison keeps the first of equal due times in list order.
            if (currentJob.dueTime < nearTime) {
              nearTime = currentJob.dueTime;
              nearJob = currentJob;
            }
          }

          try {
            if (nearJob == null) {
              // No jobs: wait up to ten seconds, or until schedule notifies, before deciding
              // whether the thread can end.
              wait(10000);
              if (jobs == null) {
                running = false;
                thread = null;
                return;
              }
              continue;
            } else {
              int timeToNear = (int) (nearTime - System.currentTimeMillis());
              // Zero or negative means the job is already overdue, so it runs without waiting.
              if (timeToNear > 0) {
                wait(timeToNear);
              }
              // Wait returns on event, interrupt or timeout!

              long currentTime = System.currentTimeMillis();
              // Woken early by schedule or cancel, so rescan because the nearest job may have
              // changed.
              if (currentTime < nearTime) {
                continue;
              }

              if (nearJob.handler != null) {
                handler = nearJob.handler;
              } else {
                // The job was cancelled while this thread was waiting.
                continue;
              }
            }
          } catch (InterruptedException e) {
            System.err.println("c_timer.run() error: " + e);
            continue;
          }
        }
        try {
          // Called without the lock so other threads can schedule or cancel jobs while the handler
          // runs.
          handler.handle(nearJob);
        } catch (Throwable t) {
          System.err.println("c_timer::run() job failed: The job is being removed (" + t + ")");
          CoreUtils.rethrowIfThreadDeath(t);
          t.printStackTrace();
          synchronized (this) {
            removeJob(nearJob);
          }
          continue;
        }
        if (nearJob.repeatCount >= 0) {
          // With repeatCount 2 the count falls to 1 after the first run and to 0 after the second,
          // so the job is removed after two runs.
          if (--nearJob.repeatCount == 0) {
            synchronized (this) {
              removeJob(nearJob);
            }
            continue;
          }
        }

        // The next due time is counted from the previous due time, not from now, so a late run
        // does not shift the schedule; a new value from setInterval takes effect here.
        nearJob.dueTime += nearJob.interval;
      }
    } catch (Throwable t) {
      // Any other throwable ends the thread and drops the singleton, so the next getInstance
      // builds a new timer.
      System.err.println("c_timer.run() error: " + t);
      clearInstance(this);
    }
  }
}
