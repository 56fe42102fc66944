/*
 * Checks ImageUtil's near-white transparency, grey conversion, resizing and class path loading.
 */
package org.fenvavia.seal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageUtilTest {

	@Test
	public void nearWhiteBecomesTransparent() throws Exception {
		BufferedImage img = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
		// These two light pixels differ mainly in red, 230 against 225: the first must end with
		// alpha 1, the second stay opaque and unchanged.
		img.setRGB(0, 0, new Color(230, 240, 250).getRGB());
		img.setRGB(1, 0, new Color(225, 255, 255).getRGB());
		img.setRGB(2, 0, Color.RED.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);

		// The input is encoded PNG bytes, not raw pixels.
		BufferedImage clear = ImageUtil.createTransparentImageFromArray(png.toByteArray());
		assertEquals(1, clear.getRGB(0, 0) >>> 24);
		assertEquals(new Color(225, 255, 255).getRGB(), clear.getRGB(1, 0));
		assertEquals(Color.RED.getRGB(), clear.getRGB(2, 0));
	}

	@Test
	public void grayAndResize() {
		BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, Color.RED.getRGB());
		Color gray = new Color(ImageUtil.getGrayPicture(img).getRGB(0, 0), true);
		assertEquals(gray.getRed(), gray.getGreen());
		assertEquals(gray.getGreen(), gray.getBlue());
		// Grey conversion keeps full alpha.
		assertEquals(255, gray.getAlpha());

		// Half of 4 by 2 is 2 by 1.
		BufferedImage half = ImageUtil.resizePicture(img, 0.5);
		assertEquals(2, half.getWidth());
		assertEquals(1, half.getHeight());
	}

	@Test
	public void loadFromClassPath() {
		assertEquals(150, ImageUtil.loadImageFromClassPath("/images/default_seal.png").getWidth());
		// A blank name and a missing resource must both be refused with IllegalArgumentException.
		for (String name : new String[] { " ", "/images/none.png" }) {
			try {
				ImageUtil.loadImageFromClassPath(name);
				fail(name);
			} catch (IllegalArgumentException e) {
				// 文件名为空或文件不存在
			}
		}
	}
}
