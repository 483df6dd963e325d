/*
 * Makes the disabled look of an ImageButton's image: each pixel turns grey and is lightened toward
 * the component's background, and its transparency is kept.
 */
package com.bridalix.probe.windows.systray.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.RGBImageFilter;

public class DisabledImageFilter extends RGBImageFilter {

  private final int background;

  public DisabledImageFilter(Component component) {
    Color color = component.getBackground();
    background = color != null ? (color.getRed() * 30 + color.getGreen() * 59 + color.getBlue() * 11) / 100 : 192;
    canFilterIndexColorModel = true;
  }

  public int filterRGB(int x, int y, int rgb) {
    int grey = (((rgb >> 16) & 0xFF) * 30 + ((rgb >> 8) & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
    grey = (grey + background) / 2;
    return (rgb & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
  }
}
