/*
 * Tests ImageButton by sending real AWT mouse events through dispatchEvent and painting into an
 * off-screen image. Every button made by button() reports its "go" command into actions, so a test
 * counts clicks by the list's size. Buttons are sized to their preferred size, so (5,5) lies
 * inside and x = 500 lies outside.
 */
package com.bridalix.probe.windows.systray.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImageButtonTest {

  private final List<String> actions = new ArrayList<String>();

  private ImageButton button(String text) {
    // Blank, fully transparent 16×16 images are enough for the event and size tests.
    BufferedImage up = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    BufferedImage down = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    ImageButton button = new ImageButton(up, down, text, "go");
    button.addActionListener(e -> actions.add(e.getActionCommand()));
    button.setSize(button.getPreferredSize());
    return button;
  }

  private static void mouse(ImageButton button, int id, int x, int y) {
    // Builds a primary-button event with a click count of 1 at (x, y) in the button's own
    // coordinates.
    button.dispatchEvent(new MouseEvent(button, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  void pressAndReleaseInsideFireTheActionOnce() {
    ImageButton button = button("OK");
    mouse(button, MouseEvent.MOUSE_PRESSED, 5, 5);
    assertTrue(button.isPressed());
    mouse(button, MouseEvent.MOUSE_RELEASED, 5, 5);
    assertFalse(button.isPressed());
    assertEquals(List.of("go"), actions);

    // Released outside: the click is cancelled.
    mouse(button, MouseEvent.MOUSE_PRESSED, 5, 5);
    // The release falls outside the button, so the pressed state ends without an action.
    mouse(button, MouseEvent.MOUSE_RELEASED, 500, 5);
    assertEquals(1, actions.size());

    // Disabled: nothing fires.
    button.setEnabled(false);
    mouse(button, MouseEvent.MOUSE_PRESSED, 5, 5);
    mouse(button, MouseEvent.MOUSE_RELEASED, 5, 5);
    assertEquals(1, actions.size());
    assertFalse(button.isPressed());
  }

  @Test
  void preferredSizeFollowsImageAndText() {
    ImageButton button = button("Start monitoring");
    FontMetrics metrics = button.getFontMetrics(button.getFont());
    int textWidth = metrics.stringWidth("Start monitoring");
    // A 16-pixel image plus 10 gives 26. Text widens the button to at least its text width plus 10
    // and adds one font height to 26.
    assertEquals(new Dimension(Math.max(26, textWidth + 10), 26 + metrics.getHeight()), button.getPreferredSize());
    assertEquals(new Dimension(26, 26), button(null).getPreferredSize());
  }

  @Test
  void aDisabledButtonPaintsItsImageGreyed() {
    BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    red.setRGB(8, 8, 0xFFFF0000);
    // The two-image constructor makes a button with no text, so its image fills the 26×26 area.
    ImageButton button = new ImageButton(red, red);
    button.setSize(26, 26);
    button.setEnabled(false);
    BufferedImage canvas = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = canvas.createGraphics();
    button.paint(g);
    g.dispose();

    // The 16-pixel image sits 5 pixels in from each edge, so canvas (13,13) shows image pixel
    // (8,8), the red one. Equal red, green and blue mean it was greyed.
    int rgb = canvas.getRGB(13, 13);
    assertEquals(0xFF, rgb >>> 24);
    assertEquals((rgb >> 16) & 0xFF, rgb & 0xFF);
    assertEquals((rgb >> 8) & 0xFF, rgb & 0xFF);
    // Transparent pixels stay transparent.
    assertEquals(0, canvas.getRGB(6, 6) >>> 24);
  }
}
