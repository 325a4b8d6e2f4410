package com.brivoTra.pdfconverterUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

public class PDFAnnotationProcessor {

    public static void convertAnnotationPdf(File file) throws IOException {


        String outputFilePath = file.getAbsolutePath();

        // Load the input PDF document
        try (PDDocument document = PDDocument.load(Files.readAllBytes(file.toPath()))) {
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                PDPage page = document.getPage(i);
                processPage(page, document);
            }
            // Save the modified document
            document.save(outputFilePath);
        }

    }

    private static void processPage(PDPage page, PDDocument document) throws IOException {
        // Fixed rectangle position and size
        float x = 100;
        float y = 100;
        float width = 200;
        float height = 200;

        try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            // Set the transparency using an ExtendedGraphicsState
            PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();;
            graphicsState.setNonStrokingAlphaConstant(0.5f); // 0.5 for 50% transparency
            contentStream.setGraphicsStateParameters(graphicsState);

            // Set the non-stroking color (fill color)
            PDColor color = new PDColor(new float[]{1.0f, 0.98f, 0.22f}, PDDeviceRGB.INSTANCE);
            contentStream.setNonStrokingColor(color);

            // Add the rectangle shape on top of the PDF page
            contentStream.addRect(x, y, width, height);
            contentStream.fill();
        }
    }
}
