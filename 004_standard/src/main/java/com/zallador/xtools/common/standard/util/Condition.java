/*
 * A boolean flag that threads can block on until another thread sets it. set wakes every waiter,
 * while clear wakes none. Each waitFor form records the calling thread in a list for as long as it
 * blocks, so isWaiting and interruptIfIsWaiting can find it. Every public state method
 * synchronizes on the instance, and the wait calls release that monitor so set can run. The
 * combined forms, such as waitForAndClear and testAndSet, hold the monitor across both steps.
 */
package com.zallador.xtools.common.standard.util;

import java.io.Serializable;
import java.util.Vector;

public class Condition implements Serializable {
  /**
   * Shared by all instances to number default names, so the first unnamed condition is Condition0
   * and the next is Condition1.
   */
  static int counter = 0;
  boolean state = false;
  /**
   * Transient, so it is null after deserialization; getWaitingThreads recreates it on first use.
   */
  transient Vector waitingThreads = null;
  String name = null;

  public Condition(String name) {
    this.name = name;
  }

  public Condition() {
    this("Condition" + Integer.toString(counter++));
  }

  final Vector getWaitingThreads() {
    if (waitingThreads == null) {
      waitingThreads = new Vector();
    }
    return waitingThreads;
  }

  public final synchronized boolean isSet() {
    return state;
  }

  public final synchronized void set() {
    state = true;
    notifyAll();
  }

  public final synchronized void clear() {
    state = false;
  }

  /**
   * Returns the milliseconds spent waiting. For example, with timeOut 1000 and a set after 300 ms,
   * timeToWait becomes 700 and 300 is returned. If the flag is already set, the loop is skipped
   * and 0 is returned without waiting.
   */
  public final synchronized long waitFor(long timeOut)
  throws java.lang.InterruptedException , TimeoutException {
    long timeToWait = timeOut;
    long deadline = System.currentTimeMillis() + timeOut;
    Vector waitingThreads = getWaitingThreads();

    waitingThreads.addElement(Thread.currentThread());

    try {
      while (!isSet()) {
        // A wake-up may come from set or may be spurious, so the loop checks the flag again.
        wait(timeToWait);

        long currentTime = System.currentTimeMillis();

        // The state is checked first, so a set at the deadline ends the wait without a timeout.
        // The thread is deregistered before throwing so isWaiting no longer reports it.
        if (currentTime >= deadline && !isSet()) {
          waitingThreads.removeElement(Thread.currentThread());

          throw new TimeoutException("Waited for " + timeOut
                                     + " milliseconds");
        } else {
          // This shortens the remaining wait, so repeated wake-ups cannot push the wait past the
          // original deadline.
          timeToWait = deadline - currentTime;
        }
      }
    } catch (InterruptedException e) {
      // Every way out of the method removes the thread, so the list holds only threads that are
      // blocked at that moment.
      waitingThreads.removeElement(Thread.currentThread());

      e.fillInStackTrace();

      throw e;
    } catch (Error e) {
      waitingThreads.removeElement(Thread.currentThread());

      e.fillInStackTrace();

      throw e;
    }

    waitingThreads.removeElement(Thread.currentThread());

    return timeOut - timeToWait;
  }

  /**
   * Works like the timed form but blocks with no limit and returns nothing.
   */
  public final synchronized void waitFor()
  throws java.lang.InterruptedException {
    Vector waitingThreads = getWaitingThreads();

    waitingThreads.addElement(Thread.currentThread());

    try {
      while (!isSet()) {
        wait();
      }
    } catch (InterruptedException e) {
      waitingThreads.removeElement(Thread.currentThread());

      e.fillInStackTrace();

      throw e;
    } catch (Error e) {
      waitingThreads.removeElement(Thread.currentThread());

      e.fillInStackTrace();

      throw e;
    }

    waitingThreads.removeElement(Thread.currentThread());
  }

  public final synchronized void waitForAndClear(long timeOut)
  throws java.lang.InterruptedException , TimeoutException {
    // The monitor is held from waitFor's return through clear, so no other thread can set or clear
    // the flag in between.
    waitFor(timeOut);
    clear();
  }

  public final synchronized void waitForAndClear()
  throws java.lang.InterruptedException {
    waitFor();
    clear();
  }

  public final synchronized boolean isWaiting(Thread t) {
    return getWaitingThreads().contains(t);
  }

  /**
   * Interrupts only a thread registered inside waitFor. That thread removes itself and leaves with
   * InterruptedException.
   */
  public final synchronized boolean interruptIfIsWaiting(Thread t) {
    boolean retVal = isWaiting(t);

    if (retVal) {
      t.interrupt();
    }

    return retVal;
  }

  /**
   * Returns the previous state. set runs even if the flag was already true, so every waiter is
   * woken.
   */
  public final synchronized boolean testAndSet() {
    boolean retVal = isSet();

    set();

    return retVal;
  }

  public final synchronized boolean testAndClear() {
    boolean retVal = isSet();

    clear();

    return retVal;
  }

  public String toString() {
    return "Condition variable: " + name + ", state: " + state;
  }
}
