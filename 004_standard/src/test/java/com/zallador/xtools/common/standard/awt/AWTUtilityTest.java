/*
 * Checks AWTUtility's centring of a frame on the real screen, on a component's bounds, and with a
 * null component when the frame is wider than the screen.
 */
package com.zallador.xtools.common.standard.awt;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPanel;

import org.junit.Test;

public class AWTUtilityTest {

  @Test
  public void centresOnScreenAndOnComponent() {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Frame frame = new Frame();
    try {
      frame.setSize(200, 100);
      AWTUtility.centerOnScreen(frame);
      // For a 200x100 frame each coordinate is half the screen's free space on that axis.
      assertEquals(new Point((screen.width - 200) / 2, (screen.height - 100) / 2), frame.getLocation());

      JPanel panel = new JPanel();
      panel.setBounds(100, 100, 400, 300);
      AWTUtility.center(frame, panel);
      // The panel at 100,100 sized 400x300 has centre 300,250; minus half of 200x100 gives
      // 200,200.
      assertEquals(new Point(200, 200), frame.getLocation());

      // a window wider than the screen is shrunk to the screen width
      frame.setSize(screen.width + 100, 50);
      AWTUtility.center(frame, null);
      // The frame is cut to the screen width, so x is 0 and only y is centred.
      assertEquals(new Rectangle(0, (screen.height - 50) / 2, screen.width, 50), frame.getBounds());
    } finally {
      frame.dispose();
    }
  }
}
