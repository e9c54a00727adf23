/*
 * Worker thread that joins a doubly linked list headed by idleHead, runs its handler, clears it
 * and then waits up to ten seconds for WorkDispatcher to assign more. If nothing arrives it
 * unlinks itself under the class lock and ends. Setting stopped makes each thread end after its
 * current work.
 */
package hob.task;

class WorkThread extends Thread {
  static WorkThread idleHead = null;
  static volatile boolean stopped = false;
  WorkThread prev;
  WorkThread next;
  WorkHandler handler;
  int function;
  Object argument;

  WorkThread(WorkHandler handler, int function, Object argument) {
    super("Nexa workthread");
    this.function = function;
    this.handler = handler;
    this.argument = argument;

    synchronized (WorkThread.class) {
      WorkThread lastWorkThread = idleHead;
      if (lastWorkThread != null) {
        this.prev = lastWorkThread;
        lastWorkThread.next = this;
      }
      idleHead = this;
    }

    start();
  }

  public void run() {
    while (true) {
      try {
        handler.execute(function, argument);
      } catch(Throwable t) {
        System.out.println("c_workthread.run(): workthread_run failed - " + t);
        t.printStackTrace();
      }
      argument = null;
      handler = null;
      if (stopped) {
        break;
      }

      try {
        synchronized (this) {
          // Checked under its own monitor, so work assigned before this point is not slept
          // through.
          if (handler == null) {
            wait(10000L);
          }
        }
      } catch (InterruptedException ignored) {
      }

      if (handler != null) {
        continue;
      }

      synchronized (WorkThread.class) {
        // Checked again under the class lock, because dispatch may have picked this thread after
        // the timeout; it then keeps running instead of leaving.
        if (handler != null) {
          continue;
        }
        WorkThread prev = this.prev;
        if (idleHead == this) {
          if (prev != null) {
            idleHead = prev;
            prev.next = null;
          } else {
            idleHead = null;
          }
        } else {
          this.next.prev = prev;
          if (prev != null) {
            prev.next = next;
          }
        }

        break;
      }
    }
  }
}
