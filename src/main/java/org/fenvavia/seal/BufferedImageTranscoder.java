/*
 * Renders a parsed SVG into an ARGB BufferedImage with Batik. parseSVG builds the DOM and must
 * come first; each convert call transcodes it, and writeImage catches the result. The unscaled
 * convert records the size it rendered at, which the scaled convert needs and renders once to
 * obtain if still unknown.
 */
package org.fenvavia.seal;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

/**
 * Renders a parsed SVG document into a BufferedImage, at its own size or scaled.
 */
public class BufferedImageTranscoder extends ImageTranscoder {

    private Document document;

    private BufferedImage image;

    /** SVG的原始尺寸，首次绘制后得到 */
    private double oldWidth = -1;

    private double oldHeight = -1;

    @Override
    public BufferedImage createImage(int width, int height) {
        // ARGB keeps the parts the SVG leaves unpainted transparent unless a background hint is
        // set.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public void writeImage(BufferedImage img, TranscoderOutput output) {
        // Batik calls this at the end of transcode, and keeping the image here is why transcode
        // can be given a null output.
        this.image = img;
    }

    /**
     * 设置背景是否透明，不透明时背景为白色
     */
    public void setTransparency(boolean transparent) {
        if (transparent) {
            removeTranscodingHint(KEY_BACKGROUND_COLOR);
        } else {
            addTranscodingHint(KEY_BACKGROUND_COLOR, Color.WHITE);
        }
    }

    public void parseSVG(String svgFile) throws FileNotFoundException, TranscoderException {
        InputStream input = new FileInputStream(svgFile);
        try {
            parseSVG(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void parseSVG(InputStream svgInput) throws TranscoderException {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        try {
            this.document = factory.createDocument(null, svgInput);
        } catch (IOException e) {
            throw new TranscoderException(e);
        }
        // A new document may have another size, so the old one is discarded and the next scaled
        // render measures again.
        this.oldWidth = -1;
        this.oldHeight = -1;
    }

    /**
     * 按SVG的原始尺寸生成图像
     */
    public BufferedImage convert2BufferedImage() throws TranscoderException {
        // Drops a width hint left by a scaled render, so the SVG's own size is used.
        removeTranscodingHint(KEY_WIDTH);
        transcode(new TranscoderInput(this.document), null);
        this.oldWidth = this.width;
        this.oldHeight = this.height;
        return this.image;
    }

    /**
     * 按原始尺寸的比例生成图像
     */
    public BufferedImage convert2BufferedImage(double scale) throws TranscoderException {
        if (this.oldWidth < 0) {
            convert2BufferedImage();
        }
        // Only the width is hinted, so the height follows in proportion: an SVG 100 by 150 scaled
        // by 2.0 gets width 200 and height 300.
        addTranscodingHint(KEY_WIDTH, (float) (this.oldWidth * scale));
        transcode(new TranscoderInput(this.document), null);
        return this.image;
    }

    public double getOldWidth() {
        return oldWidth;
    }

    public double getOldHeight() {
        return oldHeight;
    }
}
