/*
 * Wraps another BufferedImage and forwards each overridden BufferedImage, Image and RenderedImage
 * call to it. A subclass can therefore be passed anywhere a BufferedImage is expected, while size,
 * pixels, rasters, tiles, properties and graphics all come from the wrapped image. The superclass
 * state is built only to satisfy BufferedImage's constructor, and none of the forwarding methods
 * read it. Equality and hashing also follow the wrapped image.
 */
package org.fenvavia.seal;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.TileObserver;
import java.awt.image.WritableRaster;
import java.util.Vector;

abstract class AgentBufferedImage extends BufferedImage {

	/**
	 * 代理的对象
	 */
	protected BufferedImage agent = null;

	/**
	 * The image is stored without a null check, so a null img makes every forwarded call throw
	 * NullPointerException.
	 */
	public AgentBufferedImage(BufferedImage img) {
		// BufferedImage has no no-argument constructor, so a 1x1 TYPE_INT_RGB buffer is created.
		// The width, height, type and pixels reported by this object come from agent, not from
		// this buffer.
		super(1, 1, TYPE_INT_RGB);
		this.agent = img;
	}

	public void addTileObserver(TileObserver to) {
		agent.addTileObserver(to);
	}

	public void coerceData(boolean isAlphaPremultiplied) {
		agent.coerceData(isAlphaPremultiplied);
	}

	
	/**
	 * With a null outRaster, the wrapped image allocates and returns a new raster. Otherwise the
	 * given raster is filled with agent's pixels.
	 */
	public WritableRaster copyData(WritableRaster outRaster) {
		return agent.copyData(outRaster);
	}
	
	/**
	 * Drawing through the returned Graphics2D changes the wrapped image, not the 1x1 superclass
	 * buffer.
	 */
	public Graphics2D createGraphics() {
		return agent.createGraphics();
	}

	public WritableRaster getAlphaRaster() {
		return agent.getAlphaRaster();
	}

	public ColorModel getColorModel() {
		return agent.getColorModel();
	}

	public Raster getData() {
		return agent.getData();
	}

	public Raster getData(Rectangle rect) {
		return agent.getData(rect);
	}

	public Graphics getGraphics() {
		return agent.getGraphics();
	}

	public int getHeight() {
		return agent.getHeight();
	}

	public int getHeight(ImageObserver observer) {
		return agent.getHeight(observer);
	}

	public int getMinTileX() {
		return agent.getMinTileX();
	}

	public int getMinTileY() {
		return agent.getMinTileY();
	}

	public int getMinX() {
		return agent.getMinX();
	}

	public int getMinY() {
		return agent.getMinY();
	}

	public int getNumXTiles() {
		return agent.getNumXTiles();
	}

	public int getNumYTiles() {
		return agent.getNumYTiles();
	}

	public Object getProperty(String name, ImageObserver observer) {
		return agent.getProperty(name, observer);
	}

	public Object getProperty(String name) {
		return agent.getProperty(name);
	}

	public String[] getPropertyNames() {
		return agent.getPropertyNames();
	}

	/**
	 * This is the wrapped image's own raster, so writes to it change agent's pixels directly.
	 */
	public WritableRaster getRaster() {
		return agent.getRaster();
	}

	public int[] getRGB(int startX, int startY, int w, int h, int[] rgbArray,
			int offset, int scansize) {
		return agent.getRGB(startX, startY, w, h, rgbArray, offset, scansize);
	}

	public int getRGB(int x, int y) {
		return agent.getRGB(x, y);
	}

	public SampleModel getSampleModel() {
		return agent.getSampleModel();
	}

	public ImageProducer getSource() {
		return agent.getSource();
	}

	public Vector<RenderedImage> getSources() {
		return agent.getSources();
	}

	/**
	 * The result is a plain BufferedImage that shares agent's data; it is not another wrapper.
	 */
	public BufferedImage getSubimage(int x, int y, int w, int h) {
		return agent.getSubimage(x, y, w, h);
	}

	public Raster getTile(int tileX, int tileY) {
		return agent.getTile(tileX, tileY);
	}

	public int getTileGridXOffset() {
		return agent.getTileGridXOffset();
	}

	public int getTileGridYOffset() {
		return agent.getTileGridYOffset();
	}

	public int getTileHeight() {
		return agent.getTileHeight();
	}

	public int getTileWidth() {
		return agent.getTileWidth();
	}

	public int getTransparency() {
		return agent.getTransparency();
	}

	/**
	 * Reports agent's type, which may differ from the TYPE_INT_RGB passed to the superclass
	 * constructor.
	 */
	public int getType() {
		return agent.getType();
	}

	public int getWidth() {
		return agent.getWidth();
	}

	public int getWidth(ImageObserver observer) {
		return agent.getWidth(observer);
	}

	public WritableRaster getWritableTile(int tileX, int tileY) {
		return agent.getWritableTile(tileX, tileY);
	}

	public Point[] getWritableTileIndices() {
		return agent.getWritableTileIndices();
	}

	public boolean hasTileWriters() {
		return agent.hasTileWriters();
	}

	public boolean isAlphaPremultiplied() {
		return agent.isAlphaPremultiplied();
	}

	public boolean isTileWritable(int tileX, int tileY) {
		return agent.isTileWritable(tileX, tileY);
	}

	public void releaseWritableTile(int tileX, int tileY) {
		agent.releaseWritableTile(tileX, tileY);
	}

	public void removeTileObserver(TileObserver to) {
		agent.removeTileObserver(to);
	}

	public void setData(Raster r) {
		agent.setData(r);
	}

	public void setRGB(int startX, int startY, int w, int h, int[] rgbArray,
			int offset, int scansize) {
		agent.setRGB(startX, startY, w, h, rgbArray, offset, scansize);
	}

	/**
	 * This is the only forwarder marked synchronized, matching BufferedImage's own single-pixel
	 * setRGB. The lock is held on the wrapper, not on agent.
	 */
	public synchronized void setRGB(int x, int y, int rgb) {
		agent.setRGB(x, y, rgb);
	}

	/**
	 * The text describes the wrapped image, so log output does not reveal the wrapper.
	 */
	public String toString() {
		return agent.toString();
	}

	public void flush() {
		agent.flush();
	}

	public float getAccelerationPriority() {
		return agent.getAccelerationPriority();
	}

	
	public ImageCapabilities getCapabilities(GraphicsConfiguration gc) {
		return agent.getCapabilities(gc);
	}

	public Image getScaledInstance(int width, int height, int hints) {
		return agent.getScaledInstance(width, height, hints);
	}

	public void setAccelerationPriority(float priority) {
		agent.setAccelerationPriority(priority);
	}

	/**
	 * Equality and hash code follow the wrapped image, so comparisons behave as if the wrapped
	 * image itself were being compared with obj; a wrapper also equals itself.
	 */
	public boolean equals(Object obj) {
		return (obj == this) || agent.equals(obj);
	}

	/**
	 * Matches equals, so a wrapper hashes exactly like its wrapped image in hash-based
	 * collections.
	 */
	public int hashCode() {
		return agent.hashCode();
	}

}
