/*
 * A Swing panel that paints one Image at its top-left corner and takes the image's width and
 * height as its size when constructed. One inner mouse adapter is registered as both mouse and
 * motion listener. It shows the component's popup menu on a popup-trigger click and, while
 * dragging is enabled, moves the panel inside its parent by the mouse movement since the press.
 * changeImage and change2GrayPic swap the painted image and repaint, but they leave the panel size
 * as it was.
 */
package org.fenvavia.seal;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.fenvavia.seal.util.ImageUtil;

public class JImage extends JPanel {

    private static final long serialVersionUID = 6195224964581117445L;

    private Image image;

    private boolean isDraggable = false;

    public JImage(String imgFile) {
        super();
        this.image = ImageUtil.loadImageFromClassPath(imgFile);
        init();
    }

    public JImage(Image image) {
        super();
        this.image = image;
        init();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        // The panel is passed as ImageObserver, so an image that is still loading triggers another
        // repaint as more of it arrives.
        g2.drawImage(image, 0, 0, this);
    }

    public void changeImage(Image newImage) {
        this.image = newImage;
        this.repaint();
    }

    public void change2GrayPic() {
        BufferedImage bi = null;
        // Non-buffered images are first drawn into a new 4-byte ABGR buffer, because
        // ImageUtil.getGrayPicture takes a BufferedImage. The image must be fully loaded here:
        // Image.getWidth/getHeight return -1 while the size is unknown.
        if (!(image instanceof BufferedImage)) {
            bi = new BufferedImage(image.getWidth(this), image.getHeight(this), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D big = bi.createGraphics();
            big.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), this);
            big.dispose();
        } else {
            bi = (BufferedImage) image;
        }
        image = ImageUtil.getGrayPicture(bi);
        repaint();
    }

    class MyMouseAdapter extends MouseAdapter implements MouseMotionListener {

        private Point oldPoint;

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // The cast assumes this adapter is only attached to a JImage, which is how init
                // registers it.
                JImage pm = (JImage) e.getSource();
                JPopupMenu jm = pm.getComponentPopupMenu();
                if (jm != null) {
                    jm.show(e.getComponent(), e.getX(), e.getY());
                }
            }
            super.mouseClicked(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (isDraggable) {
                // The press point is in the panel's own coordinates and is the reference for the
                // drag deltas that follow.
                oldPoint = e.getPoint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (isDraggable) {
                oldPoint = null;
            }
        }

        public void mouseDragged(MouseEvent e) {
            // oldPoint stays null if the press happened while dragging was off, so turning
            // dragging on mid-gesture moves nothing.
            if (isDraggable && oldPoint != null) {
                JPanel p = (JPanel) e.getSource();
                Point point = p.getLocation();
                Point mpoint = e.getPoint();
                // The panel moves together with the cursor, so the grab point sits under it again
                // after each move. Example: press at (10,10), then drag to (15,12) shifts the
                // panel by (5,2).
                p.setLocation(point.x + (mpoint.x - oldPoint.x), point.y + (mpoint.y - oldPoint.y));
            }
        }

        public void mouseMoved(MouseEvent e) {
        }

    }

    /**
     * Runs from both constructors and needs a non-null image whose size is already known.
     */
    private void init() {
        Dimension d = new Dimension(image.getWidth(this), image.getHeight(this));
        this.setPreferredSize(d);
        this.setSize(d);

        MyMouseAdapter ma = new MyMouseAdapter();

        this.addMouseListener(ma);

        this.addMouseMotionListener(ma);
    }

    public boolean isDraggable() {
        return isDraggable;
    }

    public void setDraggable(boolean isDraggable) {
        this.isDraggable = isDraggable;
    }

    public Image getImage() {
        return image;
    }
}
