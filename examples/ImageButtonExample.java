/*
 * Shows two ImageButtons in a window: one that prints its action when clicked, and one disabled.
 * Run against the built classes: java -cp target/classes examples/ImageButtonExample.java
 */
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import com.bridalix.probe.windows.systray.gui.ImageButton;

public class ImageButtonExample {

  /**
   * Draws into a 24 by 24 ARGB image, so pixels outside the 20-pixel oval, with its 2-pixel
   * margin, stay transparent.
   */
  static Image circle(Color color) {
    BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
    Graphics g = image.getGraphics();
    g.setColor(color);
    g.fillOval(2, 2, 20, 20);
    g.dispose();
    return image;
  }

  public static void main(String[] args) {
    Frame frame = new Frame("ImageButton");
    frame.setLayout(new FlowLayout());

    // Each button gets two circles of one color, a plain one and a darker one.
    ImageButton start = new ImageButton(circle(Color.green), circle(Color.green.darker()), "Start", "start");
    start.addActionListener(e -> System.out.println("action: " + e.getActionCommand()));
    frame.add(start);

    ImageButton stop = new ImageButton(circle(Color.red), circle(Color.red.darker()), "Stop", "stop");
    // No listener is added here, since the button starts disabled.
    stop.setEnabled(false);
    frame.add(stop);

    // Disposing the only frame lets AWT shut down, so the program ends when the window closes.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        frame.dispose();
      }
    });
    // Sizes the frame to the buttons' preferred sizes before it is shown.
    frame.pack();
    frame.setVisible(true);
  }
}
