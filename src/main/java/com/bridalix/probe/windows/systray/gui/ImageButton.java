/*
 * Draws a lightweight AWT button that shows an image, text, or both, inside a 3D border that looks
 * sunken while pressed. The constructor preloads the two images and keeps them as up and down
 * images. setImage makes one image current, derives its disabled copy and records its size.
 * Preferred size and painting read the same alignment fields and imageBounds, which
 * updateImageBounds recomputes from the current component size before each draw. Mouse press and
 * release events drive the pressed state and send the stored action command to the registered
 * ActionListeners.
 */
package com.bridalix.probe.windows.systray.gui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;

public class ImageButton extends java.awt.Component
{
    private java.util.Vector listeners;
    private int horizontalAlignment;
    private int verticalAlignment;
    private Image currentImage;
    private Image disabledImage;
    private String text;
    private String actionCommand;
    private boolean armed;
    private boolean pressed;
    private boolean toggleable;
    private boolean wasPressed;
    private boolean borderVisible;
    private boolean textEnabled;
    private boolean imageEnabled;
    private Rectangle imageBounds;
    private Image upImage;
    private Image downImage;
    private MediaTracker tracker;

    public ImageButton(Image image, Image image1)
    {
        this(image, image1, null, null);
    }

    public ImageButton(Image image, Image image1, String s, String s1)
    {
        // Both images are waited on before setImage runs, so getWidth and getHeight report loaded
        // sizes rather than -1. If either image is null, no waiting happens.
        if(image != null && image1 != null)
        {
            tracker = new MediaTracker(this);
            tracker.addImage(image, 0);
            tracker.addImage(image1, 0);
            try
            {
                tracker.waitForID(0);
            }
            catch(InterruptedException interruptedexception) { }
        }
        upImage = image;
        downImage = image1;
        setFont(new Font(cache.StringTable.get(4930), Font.PLAIN, 12));
        setBackground(SystemColor.control);
        setForeground(SystemColor.controlText);
        imageBounds = new Rectangle();
        text = s;
        actionCommand = s1;
        borderVisible = true;
        imageEnabled = true;
        textEnabled = true;
        // Horizontal 1 centers the text over the image. Vertical 4 puts the text below the image,
        // while text-only buttons use 1 to center it vertically.
        horizontalAlignment = 1;
        if(image != null)
            verticalAlignment = 4;
        else
            verticalAlignment = 1;
        // The up image is shown first; the down image only when there is no up image.
        setImage(image != null ? image : image1);
        listeners = new java.util.Vector();
        // processEvent receives press and release events even when no mouse listener is registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public final void addActionListener(ActionListener actionlistener)
    {
        listeners.addElement(actionlistener);
    }

    public final void selectImage(boolean flag)
    {
        if(flag)
            setImage(upImage);
        else
            setImage(downImage);
    }

    /**
     * A null image leaves the current and disabled images as they were, zeroes only the stored
     * size, and requests no repaint.
     */
    public final void setImage(Image image)
    {
        if(image != null)
        {
            currentImage = image;
            // The filtered copy is what paintImage draws while the component is disabled.
            DisabledImageFilter filter = new DisabledImageFilter(this);
            disabledImage = createImage(new FilteredImageSource(currentImage.getSource(), filter));
            imageBounds.width = image.getWidth(this);
            imageBounds.height = image.getHeight(this);
            invalidate();
            repaint();
        } else
        {
            imageBounds.width = 0;
            imageBounds.height = 0;
        }
    }

    public final void setBorderVisible(boolean flag)
    {
        borderVisible = flag;
        repaint();
    }

    /**
     * Returns the flag it was given, not the previous state. armed follows the flag only for
     * toggle buttons.
     */
    public final boolean setPressed(boolean flag)
    {
        if(toggleable)
            armed = flag;
        pressed = flag;
        repaint(1L);
        return flag;
    }

    public final boolean isPressed()
    {
        return pressed;
    }

    @Override
	public final Dimension getPreferredSize()
    {
        // Starts with a 10-pixel margin. For example, a 16x16 image with text 40 wide and 15 high,
        // centered horizontally and placed below, gives width max(26, 50) = 50 and height 26 + 15
        // = 41.
        Dimension dimension = new Dimension(10, 10);
        if(imageEnabled && currentImage != null)
        {
            dimension.width += imageBounds.width;
            dimension.height += imageBounds.height;
        }
        if(textEnabled && text != null)
        {
            FontMetrics fontmetrics = getFontMetrics(getFont());
            int i = fontmetrics.stringWidth(text);
            int j = fontmetrics.getHeight();
            if(horizontalAlignment == 1)
                dimension.width = Math.max(dimension.width, i + 10);
            else
                dimension.width += i + 5;
            if(verticalAlignment == 1)
                dimension.height = Math.max(dimension.height, j + 10);
            else
                dimension.height += j;
        }
        return dimension;
    }

    @Override
	public final void paint(Graphics g)
    {
        if(imageEnabled && currentImage != null)
            paintImage(g);
        if(textEnabled && text != null)
            paintText(g);
        // The border is drawn after the image and text, raised when not pressed and sunken when
        // pressed. A pressed toggle button shows it even when the border is hidden.
        if(borderVisible || toggleable && pressed)
        {
            Dimension dimension = getSize();
            g.setColor(getBackground());
            g.draw3DRect(0, 0, dimension.width - 1, dimension.height - 1, !pressed);
        }
    }

    // The image is shifted by one pixel while the button is pressed.
    private void paintImage(Graphics g)
    {
        if(currentImage == null || disabledImage == null)
            return;
        // Positions come from the current size on every paint, so a resize needs no extra
        // bookkeeping.
        updateImageBounds();

        int i = pressed ? 1 : 0;

        if(isEnabled())
            g.drawImage(currentImage, imageBounds.x + i, imageBounds.y + i, this);
        else
            g.drawImage(disabledImage, imageBounds.x + i, imageBounds.y + i, this);
    }

    private void paintText(Graphics g)
    {
        if(text == null)
            return;
        g.setFont(getFont());
        FontMetrics fontmetrics = g.getFontMetrics();
        if(fontmetrics == null)
            return;
        Dimension dimension = getSize();
        int i = fontmetrics.stringWidth(text);
        int j = fontmetrics.getHeight();
        int k = fontmetrics.getDescent();
        // The default centers the text. For example, width 50 and text width 40 give x 5. The
        // baseline sits near the vertical middle, pulled up by half the descent.
        int l = dimension.width / 2 - i / 2;
        int i1 = dimension.height / 2 + j / 2 - k / 2;
        if(imageEnabled && currentImage != null)
        {
            updateImageBounds();
            switch(horizontalAlignment)
            {
            case 1:
                l = dimension.width / 2 - i / 2;
                break;

            case 0:
                // Text to the left of the image ends three pixels before the image starts.
                l = imageBounds.x - i - 3;
                break;

            case 2:
                l = imageBounds.x + imageBounds.width + 1;
                break;
            }
            switch(verticalAlignment)
            {
            case 1:
                i1 = dimension.height / 2 + j / 2 - k / 2;
                break;

            case 4:
                // The baseline goes one text height plus two pixels under the image bottom, less
                // the descent. With the image at y 5 and 16 high, height 15 and descent 3, it
                // lands at 35.
                i1 = imageBounds.y + imageBounds.height + j - k + 2;
                break;

            case 3:
                i1 = imageBounds.y - k;
                break;
            }
        }
        if(pressed)
        {
            l++;
            i1++;
        }
        // Disabled text is drawn twice, white one pixel down and right, then gray on top, which
        // gives an engraved look.
        if(!isEnabled())
        {
            g.setColor(Color.white);
            g.drawString(text, l + 1, i1 + 1);
            g.setColor(Color.gray);
        } else
        {
            g.setColor(getForeground());
        }
        g.drawString(text, l, i1);
    }

    /**
     * Centers the image, then moves it half the text width or height away from where the text
     * goes. For example, at size 50x41 a 16x16 image starts at (17, 12), and text below with
     * height 15 moves it up 7 to y 5.
     */
    private void updateImageBounds()
    {
        Dimension dimension = getSize();
        imageBounds.x = dimension.width / 2 - imageBounds.width / 2;
        imageBounds.y = dimension.height / 2 - imageBounds.height / 2;
        if(textEnabled && text != null)
        {
            FontMetrics fontmetrics = getFontMetrics(getFont());
            if(fontmetrics != null)
            {
                int i = fontmetrics.stringWidth(text);
                int j = fontmetrics.getHeight();
                switch(horizontalAlignment)
                {
                default:
                    break;

                case 0:
                    imageBounds.x += i / 2;
                    break;

                case 2:
                    imageBounds.x -= i / 2;
                    break;
                }
                switch(verticalAlignment)
                {
                default:
                    break;

                case 4:
                    imageBounds.y -= j / 2;
                    break;

                case 3:
                    imageBounds.y += j / 2;
                    break;
                }
            }
        }
    }

    protected final void processEvent(AWTEvent awtevent)
    {
        // A disabled button returns before super.processEvent, so mouse listeners registered
        // elsewhere also receive nothing.
        if(!isEnabled())
            return;
        switch(awtevent.getID())
        {
        default:
            break;

        // A plain button fires only when released inside its bounds, so
        // dragging off before releasing cancels the click.
        case MouseEvent.MOUSE_RELEASED:
            if(!toggleable)
            {
                setPressed(false);
                int i = ((MouseEvent)awtevent).getX();
                int j = ((MouseEvent)awtevent).getY();
                Dimension dimension = getSize();
                if(i >= 0 && i < dimension.width && j >= 0 && j < dimension.height)
                    fireAction();
            } else
            {
                // A toggle button that was already down at the press is released here. One that
                // was up stays down. Either way an action fires.
                if(wasPressed)
                    setPressed(false);
                fireAction();
            }
            break;

        // wasPressed records whether a toggle button was already down, for
        // the release branch to read.
        case MouseEvent.MOUSE_PRESSED:
            if(!toggleable)
            {
                setPressed(true);
                break;
            }
            if(!isPressed())
            {
                setPressed(true);
                wasPressed = false;
            } else
            {
                wasPressed = true;
            }
            break;
        }
        super.processEvent(awtevent);
    }

    private void fireAction()
    {
        // The command is null when the two-argument
        // constructor was used. Listeners run in the order they were added.
        ActionEvent actionevent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        int i = listeners.size();
        for (int j = 0; j < i; j++)
            ((ActionListener)listeners.elementAt(j)).actionPerformed(actionevent);

    }
}
