/*
 * Turns image bytes or classpath resources into BufferedImage objects, falling back to
 * SVGBufferedImage when ImageIO has no matching raster reader, and offers gray conversion,
 * near-white-to-transparent conversion and scaling. The transparency and scaling methods hand
 * SVGBufferedImage instances back without building a new raster, while raster inputs are drawn
 * into new TYPE_4BYTE_ABGR images. createTransparentImageFromArray and
 * loadTransparentImageFromClassPath chain loading with the white conversion.
 */
package org.fenvavia.seal.util;

import java.awt.Component;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.fenvavia.seal.JImage;
import org.fenvavia.seal.SVGBufferedImage;

public class ImageUtil {
	/**
	 * Tries raster formats through ImageIO first; ImageIO.read returns null when no reader accepts
	 * the bytes, and then the stream is rewound and handed to SVGBufferedImage.
	 */
	public static BufferedImage createImageFromArray(byte[] imageBytes) {
		if (imageBytes == null) {
			throw new IllegalArgumentException("参数不能为空！");
		}

		BufferedImage img = null;
		ByteArrayInputStream input = new ByteArrayInputStream(imageBytes);
		try {
			img = ImageIO.read(input);
			if (img == null) {
				// ImageIO.read has consumed part of the stream, so reset moves it back to the
				// start (the default mark of a ByteArrayInputStream) before the SVG parser reads
				// it.
				input.reset();
				img = new SVGBufferedImage(input);
			}
		} catch (Exception e) {
			// Any reader or parser failure surfaces as IllegalArgumentException with the cause
			// kept.
			throw new IllegalArgumentException("生成图像发生异常！", e);
		}
		return img;
	}

	/** 生成透明背景图片 */
	public static BufferedImage createTransparentImageFromArray(
			byte[] imageBytes) {
		return covertWhite2Transparent(createImageFromArray(imageBytes));
	}

	/**
	 * 生成灰度图片
	 */
	public static BufferedImage getGrayPicture(BufferedImage originalPic) {
		int imageWidth = originalPic.getWidth();
		int imageHeight = originalPic.getHeight();
		BufferedImage newPic = new BufferedImage(imageWidth, imageHeight,
				BufferedImage.TYPE_4BYTE_ABGR);
		ColorConvertOp cco = new ColorConvertOp(ColorSpace
				.getInstance(ColorSpace.CS_GRAY), null);
		// The gray result is written into the new ABGR image, so it keeps four-byte pixels rather
		// than a single gray band.
		cco.filter(originalPic, newPic);
		return newPic;
	}

	/**
	 * 把白色转为透明
	 */
	public static BufferedImage covertWhite2Transparent(
			BufferedImage originalPic) {
		// Vector images have no pixel grid to edit here and come back unchanged.
		if (originalPic instanceof SVGBufferedImage) {
			return originalPic;
		}
		int imageWidth = originalPic.getWidth();
		int imageHeight = originalPic.getHeight();
		BufferedImage newPic = new BufferedImage(imageWidth, imageHeight,
				BufferedImage.TYPE_4BYTE_ABGR);

		// 处理成透明
		for (int y = originalPic.getMinY(); y < originalPic.getHeight(); y++) {
			for (int x = originalPic.getMinX(); x < originalPic.getWidth(); x++) {
				int rgb = originalPic.getRGB(x, y);

				int red = (rgb & 0x00ff0000) >> 16;
				int green = (rgb & 0x0000ff00) >> 8;
				int blue = (rgb & 0x000000ff);
				// A pixel counts as white when every channel is above 225; for example 0xFFF0F0F0
				// gives 255-240=15 in each channel and qualifies.
				if ((255 - red) < 30 && (255 - green) < 30 && (255 - blue) < 30) {
					// Alpha becomes 1, not 0, so the colour bits survive while the pixel is almost
					// fully transparent.
					rgb = ((1 << 24) | (rgb & 0x00ffffff));
				}
				newPic.setRGB(x, y, rgb);
			}
		}
		return newPic;
	}

	/**
	 * 缩放图片
	 */
	public static BufferedImage resizePicture(BufferedImage originalPic,
			double scale) {
		// The SVG image is resized in place, so the caller's own object is changed and returned.
		if (originalPic instanceof SVGBufferedImage) {
			((SVGBufferedImage) originalPic).resize(scale);
			return originalPic;
		}
		int originalImageWidth = originalPic.getWidth();// 原图宽度
		int originalImageHeight = originalPic.getHeight();// 原图高度
		// Sizes are truncated: width 101 at scale 0.5 gives 50; a scale that yields 0 makes the
		// BufferedImage constructor throw.
		int changedImageWidth = (int) (originalImageWidth * scale);// 目标图宽度
		int changedImageHeight = (int) (originalImageHeight * scale);// 目标图高度
		BufferedImage changedImage = new BufferedImage(changedImageWidth,
				changedImageHeight, BufferedImage.TYPE_4BYTE_ABGR);
		// 以下为缩放图片
		AffineTransform transform = new AffineTransform();
		transform.setToScale(scale, scale);
		// With null hints AffineTransformOp uses nearest-neighbour interpolation.
		AffineTransformOp ato = new AffineTransformOp(transform, null);
		ato.filter(originalPic, changedImage);
		return changedImage;
	}

	public static BufferedImage loadTransparentImageFromClassPath(
			String fileName) {
		BufferedImage img = loadImageFromClassPath(fileName);
		if (img != null) {
			img = covertWhite2Transparent(img);
		}
		return img;
	}

	public static BufferedImage loadImageFromClassPath(String fileName) {
		return loadImageFromClassPath(fileName, null);
	}

	public static BufferedImage loadImageFromClassPath(String fileName,
			Component imageContainer) {
		BufferedImage img = null;
		if (fileName == null || fileName.trim().length() == 0) {
			throw new IllegalArgumentException("文件名不能为空！");
		}
		// A name without a leading slash is resolved relative to JImage's package.
		URL fileLoc = JImage.class.getResource(fileName);
		if (fileLoc == null) {
			throw new IllegalArgumentException("文件不存在：" + fileName);
		}
		try {
			img = ImageIO.read(fileLoc);
			if (img == null) {
				// When no raster reader matches, the resource is parsed as SVG from the URL's path
				// string.
				img = new SVGBufferedImage(fileLoc.getPath());
			}
			return img;
		} catch (Exception e) {
			throw new IllegalArgumentException("加载图像失败！" + fileName, e);
		}
	}
}
