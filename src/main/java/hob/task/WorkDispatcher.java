/*
 * Hands work to a set of reusable threads: dispatch walks the WorkThread list from its head
 * through prev links for a thread with no handler, gives it the work and wakes it. If none is free
 * it creates a new WorkThread, which starts at once. A null handler is logged and ignored.
 */
package hob.task;

import app.io.ObjectPool;

public class WorkDispatcher {

  final static Object lock = new Object();

  private static final ObjectPool pool = new ObjectPool(64);

  private static final int[] slots = new int[64];

  public static void dispatch(WorkHandler handler, int function, Object argument) {
    WorkThread idleWorkThread;
    if (handler == null) {
      System.out.println("c_workthread m_put_work l00026 invalid call, function less than zero " + function + " - ignored");
    } else {
      // The WorkThread class guards the list of work threads
      synchronized (WorkThread.class) {
        idleWorkThread = WorkThread.idleHead;
        while (idleWorkThread != null) {
          if (idleWorkThread.handler == null) {
            idleWorkThread.function = function;
            idleWorkThread.argument = argument;
            // Handler is written last because a non-null handler is what marks the thread as
            // taken.
            idleWorkThread.handler = handler;
            synchronized (idleWorkThread) {
              idleWorkThread.notify();
            }
            return;
          }

          idleWorkThread = idleWorkThread.prev;
        }

      }

      // No free thread was found, so a new one adds itself at the head of the list and starts with
      // this work.
      new WorkThread(handler, function, argument);
    }
  }
}
