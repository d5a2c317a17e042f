/*
 * Encodes a BufferedImage as JPEG at a chosen compression quality and writes it to the caller's
 * output stream.
 */
package com.spirit.generalpurpose.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 Image helpers on top of javax.imageio.
*/
public class ImageIOUtil {

    public static void encodeJPEG(OutputStream out, BufferedImage img, float quality) throws IOException {
        // Takes the first registered JPEG writer; next() throws NoSuchElementException if none is
        // installed.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Explicit mode is required before setCompressionQuality, which takes 0.0 for the smallest
        // file up to 1.0 for best quality.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
            ios.close();
        }
    }
}
