/*
 * Resizes an image file by a dpi ratio and writes it as a JPEG at a given compression quality. A
 * main method produces three sample variants.
 */
package com.brivoTra.compression;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JpgCompression {
    /**
     * quality is the JPEG compression quality from 0.0 to 1.0, and the file at outputPath is
     * created or overwritten.
     */
    public static void compressJpg(String inputPath, String outputPath, float quality, int dpi) throws IOException {
        // Read the input image
        File inputFile = new File(inputPath);
        BufferedImage image = ImageIO.read(inputFile);
        // Calculate new dimensions based on DPI (assuming 96 DPI as base resolution)
        int newWidth = (int)(image.getWidth() * dpi / 96.0);
        // Both sides scale by dpi/96, so a 960x640 image at 90 dpi becomes 900x600. Values above
        // 96 enlarge the image.
        int newHeight = (int)(image.getHeight() * dpi / 96.0);
        // Create a new BufferedImage with the calculated dimensions
        BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha channel, so any transparency in the source is flattened when
        // it is drawn in.
        Graphics2D g2d = resizedImage.createGraphics();
        // Set rendering hints for better quality
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(image, 0, 0, newWidth, newHeight, null);
        g2d.dispose();
        // Get JPEG writer
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = writers.next();
        // Configure output
        FileOutputStream fos = new FileOutputStream(outputPath);
        ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
        writer.setOutput(ios);
        // Set compression quality
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Explicit mode must be set before setCompressionQuality is accepted.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        // Write the resized image with compression
        writer.write(null, new IIOImage(resizedImage, null, null), param);
        // Clean up
        ios.close();
        // The image stream is closed before the file stream so that its buffered bytes reach the
        // file.
        fos.close();
        writer.dispose();
    }
    /**
     * Writes three variants from one sample image, pairing quality 0.80, 0.75 and 0.70 with 90, 85
     * and 80 dpi.
     */
    public static void main(String[] args) throws IOException {
        compressJpg("D:\\Samples\\Compression\\JPG\\original-sample.jpg", "D:\\Samples\\Compression\\JPG\\90-compression.jpg", 0.80f, 90);
        compressJpg("D:\\Samples\\Compression\\JPG\\original-sample.jpg", "D:\\Samples\\Compression\\JPG\\85-compression.jpg", 0.75f, 85);
        compressJpg("D:\\Samples\\Compression\\JPG\\original-sample.jpg", "D:\\Samples\\Compression\\JPG\\80-compression.jpg", 0.7f, 80);
    }
}
