/*
 * Checks SVGBufferedImage loading from a path, a stream and bytes through ImageUtil, its rendering
 * and resizing, the refusal of a missing or broken SVG, and that its main writes a PNG 300 high.
 * The test SVG is 100 by 150 with a red rectangle over its right half.
 */
package org.fenvavia.seal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.fenvavia.seal.util.ImageUtil;
import org.junit.Test;

public class SVGBufferedImageTest {

    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='150'>"
                                      + "<rect x='50' width='50' height='150' fill='red'/></svg>";

    @Test
    public void rendersAndResizes() throws Exception {
        File file = File.createTempFile("seal", ".svg");
        file.deleteOnExit();
        Files.write(file.toPath(), SVG.getBytes(StandardCharsets.UTF_8));
        SVGBufferedImage svg = new SVGBufferedImage(file.getPath());
        assertEquals(100, svg.getWidth());
        assertEquals(150, svg.getHeight());
        assertEquals(svg, svg);
        try (InputStream in = new FileInputStream(file)) {
            assertEquals(150, new SVGBufferedImage(in).getHeight());
        }

        BufferedImage img = ImageUtil.createImageFromArray(SVG.getBytes(StandardCharsets.UTF_8));
        assertTrue(img instanceof SVGBufferedImage);
        // x=10 lies left of the rectangle, so it is fully transparent; x=90 is inside it and
        // opaque red.
        assertEquals(0, img.getRGB(10, 10) >>> 24);
        assertEquals(0xffff0000, img.getRGB(90, 10));

        ((SVGBufferedImage) img).resize(true, 50);
        // resize(true, 50) fitted the width to 50, so the 2:3 ratio leaves height 75.
        assertEquals(75, img.getHeight());
        ((SVGBufferedImage) img).resize(2.0);
        // resize(2.0) scales the original 100 by 150, not the current 50 wide image, giving 200 by
        // 300.
        assertEquals(200, img.getWidth());
        assertEquals(300, img.getHeight());
        ((SVGBufferedImage) img).resize(true, 100);
        // Width 100 again restores height 150.
        assertEquals(150, img.getHeight());
    }

    @Test
    public void missingOrBrokenSvgIsRefused() throws Exception {
        try {
            new SVGBufferedImage("none.svg");
            fail();
        } catch (FileNotFoundException e) {
            // 文件不存在
        }
        try {
            ImageUtil.createImageFromArray("<svg".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("svg图片加载失败", e.getCause().getMessage());
        }
    }

    @Test
    public void mainRendersTheFile300High() throws Exception {
        // main is expected to read zwh.svg on drive d: and write bi.png there; the test creates
        // the input and deletes both files and the folder afterwards.
        File dir = new File("d:");
        File svg = new File(dir, "zwh.svg");
        File png = new File("d:\\bi.png");
        try {
            dir.mkdir();
            Files.write(svg.toPath(), SVG.getBytes(StandardCharsets.UTF_8));
            SVGBufferedImage.main(new String[0]);
            assertEquals(300, ImageIO.read(png).getHeight());
        } finally {
            svg.delete();
            dir.delete();
            png.delete();
        }
    }
}
