/*
 * Tests waiting on a Condition: a wait ends early when another thread sets it, a zero time-out
 * waits without limit, and an unset condition times out with TimeoutException; after each wait the
 * calling thread is expected to be no longer listed as waiting.
 */
package com.zallador.xtools.common.standard.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ConditionTest {

  /**
   * The 100 ms delay lets the test thread start waiting first; an interrupted sleep still sets the
   * condition.
   */
  private static void setSoon(final Condition condition) {
    new Thread() {
      public void run() {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        condition.set();
      }
    }.start();
  }

  @Test
  public void waitEndsWhenAnotherThreadSets() throws Exception {
    final Condition condition = new Condition();
    setSoon(condition);
    long waited = condition.waitFor(10000);
    assertTrue(condition.isSet());
    assertTrue(waited < 10000);
    assertFalse(condition.isWaiting(Thread.currentThread()));
  }

  /**
   * The JUnit limit turns a wait that never ends into a failure instead of a hang.
   */
  @Test(timeout = 10000)
  public void zeroTimeOutWaitsUntilSetWithoutTimingOut() throws Exception {
    final Condition condition = new Condition();
    setSoon(condition);
    condition.waitFor(0);
    assertTrue(condition.isSet());
  }

  @Test
  public void waitTimesOutWhenNotSet() throws Exception {
    Condition condition = new Condition();
    long start = System.currentTimeMillis();
    try {
      condition.waitFor(200);
      fail("no timeout");
    } catch (TimeoutException expected) {
    }
    // The time-out may not end the wait before the full 200 ms.
    assertTrue(System.currentTimeMillis() - start >= 200);
    assertFalse(condition.isWaiting(Thread.currentThread()));
  }
}
