package com.brivoTra.compression;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PngCompression {

    public static void compressPng(String inputPath, String outputPath, int dpi) throws IOException {
        // Read the input image
        File inputFile = new File(inputPath);
        BufferedImage image = ImageIO.read(inputFile);
        // Calculate new dimensions based on DPI (assuming 96 DPI as base resolution)
        int newWidth = (int)(image.getWidth() * dpi / 96.0);
        int newHeight = (int)(image.getHeight() * dpi / 96.0);
        // Create a new BufferedImage with the calculated dimensions
        BufferedImage resized = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = resized.createGraphics();
        g2d.drawImage(image, 0, 0, newWidth, newHeight, null);
        g2d.dispose();
        // Convert to indexed color model for compression
        BufferedImage indexed = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_BYTE_INDEXED);
        Graphics2D g2 = indexed.createGraphics();
        g2.drawImage(resized, 0, 0, null);
        g2.dispose();
        // The default indexed palette has no alpha, so images with transparency keep the ARGB form
        ImageIO.write(image.getColorModel().hasAlpha() ? resized : indexed, "png", new File(outputPath));
    }

    public static void main(String[] args) throws IOException {
        String inputPng = "D:\\Samples\\Compression\\PNG\\originalpngfile.png";
        String outputPng90 = "D:\\Samples\\Compression\\PNG\\output_90_dpi.png";
        String outputPng85 = "D:\\Samples\\Compression\\PNG\\output_85_dpi.png";
        String outputPng80 = "D:\\Samples\\Compression\\PNG\\output_80_dpi.png";

        compressPng(inputPng, outputPng90, 90);
        compressPng(inputPng, outputPng85, 85);
        compressPng(inputPng, outputPng80, 80);

    }
}
