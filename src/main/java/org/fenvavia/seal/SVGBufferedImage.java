/*
 * A BufferedImage proxy that keeps its pixels in AgentBufferedImage's agent field and fills them
 * by rendering an SVG through BufferedImageTranscoder with transparency on. Both constructors
 * parse the SVG, from a path or a stream, and render it at its original size. resize renders the
 * vector source again at a scale factor and replaces agent, so scaling does not resample old
 * pixels. Transcoder failures are rethrown as RuntimeException.
 */
package org.fenvavia.seal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;

public class SVGBufferedImage extends AgentBufferedImage {

    /**
     * The transcoder keeps the parsed document and its original size for the whole life of the
     * object, so every resize renders from the source again.
     */
    private BufferedImageTranscoder transcoder = new BufferedImageTranscoder();

    public SVGBufferedImage(String svgFile) throws FileNotFoundException {
        // agent stays null until the transcoder has rendered the first image.
        super(null);

        transcoder.setTransparency(true);
        try {
            transcoder.parseSVG(svgFile);
            this.agent = transcoder.convert2BufferedImage();
        } catch (TranscoderException e) {
            throw new RuntimeException("svg图片加载失败", e);
        }
    }

    public SVGBufferedImage(InputStream svgInput) {
        super(null);

        transcoder.setTransparency(true);
        try {
            transcoder.parseSVG(svgInput);
            this.agent = transcoder.convert2BufferedImage();
        } catch (Exception e) {
            throw new RuntimeException("svg图片加载失败", e);
        }
    }

    public void resize(double scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException("参数不合法，scale不能小于等于0：" + scale);
        }
        // A scale of 1.0 keeps the current agent only while it is still at the original size.
        if ((scale == 1.0) && (this.agent.getWidth() == transcoder.getOldWidth())) {
            return;
        }
        try {
            this.agent = transcoder.convert2BufferedImage(scale);
        } catch (TranscoderException e) {
            throw new RuntimeException("svg图片加载失败", e);
        }
    }

    /**
     * 按宽度或高度缩放到指定大小
     */
    public void resize(boolean isByWidth, int value) {
        double scale = 1.0;
        if (isByWidth) {
            // The scale is the target size divided by the original size; for example 300 with an
            // original height of 150 gives 2. A value of 0 or less produces a scale that resize
            // rejects.
            scale = value / transcoder.getOldWidth();
        } else {
            scale = value / transcoder.getOldHeight();
        }
        this.resize(scale);
    }

    /**
     * Times loading an SVG and saving it as a PNG scaled to 300 pixels high.
     */
    public static void main(String[] args) throws Exception {
        long b = System.currentTimeMillis();
        SVGBufferedImage svg = null;
        try {
            svg = new SVGBufferedImage("d:/zwh.svg");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        System.out.println("fxjzt:" + (System.currentTimeMillis() - b));
        b = System.currentTimeMillis();

        try {
            svg.resize(false, 300);
            ImageIO.write(svg, "png", new File("d:\\bi.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("save:" + (System.currentTimeMillis() - b));
    }

}
