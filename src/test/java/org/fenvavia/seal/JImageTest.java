/*
 * Checks that JImage takes its image's size, moves by a drag only after setDraggable(true), and
 * can turn its picture grey.
 */
package org.fenvavia.seal;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class JImageTest {

    private static JImage redImage() {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, Color.RED.getRGB());
        return new JImage(img);
    }

    private static void drag(JImage image) {
        // Press at (10,10) and drag to (15,12), a move of 5 by 2, dispatched straight to the
        // component.
        image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
        image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_DRAGGED, 0, 0, 15, 12, 1, false, MouseEvent.BUTTON1));
        image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_RELEASED, 0, 0, 15, 12, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void sizedToItsImageAndDraggedOnlyWhenDraggable() {
        JImage image = redImage();
        assertEquals(new Dimension(20, 10), image.getSize());
        drag(image);
        // Not draggable by default, so the location stays at the origin.
        assertEquals(new Point(0, 0), image.getLocation());
        image.setDraggable(true);
        drag(image);
        // Origin plus the drag delta of 5 by 2.
        assertEquals(new Point(5, 2), image.getLocation());
    }

    @Test
    public void turnsGray() {
        JImage image = redImage();
        image.change2GrayPic();
        // The pixel that was red must have equal channels.
        Color c = new Color(((BufferedImage) image.getImage()).getRGB(0, 0));
        assertEquals(c.getRed(), c.getGreen());
        assertEquals(c.getGreen(), c.getBlue());
    }
}
