/*
 * Shrinks the embedded pictures of a Word document and writes the result to a new file.
 * compressDocx re-encodes each picture through compressImage, keyed by its package part name.
 * replaceImages then writes those bytes back into the same parts before the document is saved.
 * getImageFormat keeps each picture in a format that ImageIO can write back.
 */
package com.brivoTra.compression;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;

public class DocxCompression {

    public static void compressDocx(File inputFile, File outputFile, int dpi) throws Exception {
        // The document is saved to fos inside the block, before the four resources are closed in
        // reverse order of opening.
        try (FileInputStream inputStream = new FileInputStream(inputFile);
                OPCPackage opcPackage = OPCPackage.open(inputStream);
                XWPFDocument document = new XWPFDocument(opcPackage);
                FileOutputStream fos = new FileOutputStream(outputFile)) {

            List<XWPFPictureData> pictures = document.getAllPictures();
            // With no pictures the document is still written, giving an unchanged copy at
            // outputFile.
            if (pictures.isEmpty()) {
                System.out.println("No images found in the document.");
                document.write(fos);
                return;
            }
            // Keys are part names, the same key that replaceImages matches on. Two pictures with
            // one part name keep only the last result.
            Map<String, byte[]> imageReplacements = new HashMap<>();
            for (XWPFPictureData pictureData : pictures) {
                byte[] compressedImage = compressImage(pictureData.getData(), dpi);
                imageReplacements.put(pictureData.getPackagePart().getPartName().toString(), compressedImage);
            }
            replaceImages(document, imageReplacements);
            document.write(fos);
        }
    }

    /**
     * An image ImageIO cannot decode is returned unchanged. Otherwise it is scaled by dpi/300: at
     * 90 dpi the factor is 0.3, so a 2000x1000 picture becomes 600x300. It is re-encoded at
     * quality 0.5 in its own format, or as PNG.
     */
    private static byte[] compressImage(byte[] imageBytes, int dpi) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
        BufferedImage originalImage = ImageIO.read(bais);
        if (originalImage == null)
            return imageBytes;
        String format = getImageFormat(imageBytes);
        if (format == null) {
            format = "png";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        float scaleFactor = dpi / 300f;
        Thumbnails.of(originalImage)
                .scale(scaleFactor)
                .outputFormat(format)
                .outputQuality(0.5)
                .toOutputStream(baos);
        return baos.toByteArray();
    }

    /**
     * Decodes once to confirm the bytes are an image. It then takes the first reader's format name
     * and returns it only if a writer exists for that format; otherwise it returns null.
     */
    private static String getImageFormat(byte[] imageBytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
        BufferedImage img = ImageIO.read(bais);
        if (img == null)
            return null;

        // Detect the actual format of the image and only use it if it can be written back
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(imageBytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (readers.hasNext()) {
                String format = readers.next().getFormatName();
                if (ImageIO.getImageWritersByFormatName(format).hasNext()) {
                    return format;
                }
            }
        }
        return null;
    }

    /**
     * Iterates the pictures again and overwrites each matched part's content in place. Pictures
     * without an entry are left as they were.
     */
    private static void replaceImages(XWPFDocument document, Map<String, byte[]> imageReplacements) throws Exception {
        for (XWPFPictureData pictureData : document.getAllPictures()) {
            PackagePart part = pictureData.getPackagePart();
            String partName = part.getPartName().toString();
            if (imageReplacements.containsKey(partName)) {
                byte[] newImageData = imageReplacements.get(partName);
                try (OutputStream imageStream = part.getOutputStream()) {
                    imageStream.write(newImageData);
                }
            }
        }
    }

    /**
     * Writes three copies of one sample document at 90, 85 and 80 dpi, each read fresh from the
     * same input file.
     */
    public static void main(String[] args) throws Exception {
        File inputDocx = new File("C:\\Users\\sampleuser\\Downloads\\file-sample_100kB.docx");
        if (!inputDocx.exists()) {
            System.out.println("File not found: " + inputDocx.getAbsolutePath());
            return;
        }
        File outputDocx90 = new File("C:\\Users\\DMS\\compress\\compressed_90dpi.docx");
        File outputDocx85 = new File("C:\\Users\\DMS\\compress\\compressed_85dpi.docx");
        File outputDocx80 = new File("C:\\Users\\DMS\\compress\\compressed_80dpi.docx");
        compressDocx(inputDocx, outputDocx90, 90);
        compressDocx(inputDocx, outputDocx85, 85);
        compressDocx(inputDocx, outputDocx80, 80);
        System.out.println("Compression completed successfully.");
    }
}
