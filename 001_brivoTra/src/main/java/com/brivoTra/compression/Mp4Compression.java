package com.brivoTra.compression;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Mp4Compression {
    public static void compressMp4(String inputFilePath, String outputFilePath, int bitrate) 
            throws IOException, InterruptedException {
        String ffmpegPath = "D:\\new\\ffmpeg\\bin\\ffmpeg.exe";  // Ensure this path is correct

        // Pass each argument separately so file paths are never interpreted by a shell
        ProcessBuilder builder = new ProcessBuilder(ffmpegPath, "-i", inputFilePath,
                "-b:v", bitrate + "k", "-bufsize", bitrate + "k",
                "-preset", "fast", "-movflags", "+faststart", outputFilePath);
        builder.redirectErrorStream(true);  // Merge error and output streams
        Process process = builder.start();
        process.getOutputStream().close();  // No interactive input; ffmpeg must not wait on stdin

        // Read FFmpeg output
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        }

        int exitCode = process.waitFor();
        if (exitCode == 0) {
            System.out.println("Compression completed: " + outputFilePath);
        } else {
            throw new IOException("Compression failed (exit code " + exitCode + "). Check FFmpeg logs.");
        }
    }

    public static void main(String[] args) {
        try {
            String input = "D:\\Samples\\Compression\\MP4\\originalVideo.mp4";
            String output = "D:\\Samples\\Compression\\MP4\\90-compressed.mp4";
            int bitrate = 450;  // Adjust bitrate as needed
            compressMp4(input, output, bitrate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
