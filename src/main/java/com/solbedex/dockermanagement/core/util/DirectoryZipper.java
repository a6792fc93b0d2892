/*
 * Packs a directory tree into a single zip file by walking it depth first and adding one entry per
 * regular file, named by its path relative to the root. zipDirectory opens the output stream and
 * passes the root to addFolderToZip. That method recurses into subdirectories with a growing
 * "dir/" prefix. After each file is written it calls BackSystemCache.updateProgress with the
 * caller's key.
 */
package com.solbedex.dockermanagement.core.util;

import com.solbedex.dockermanagement.core.common.BackSystemCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DirectoryZipper {
    public static void zipDirectory(String sourceDir, String outputZipFile, String progressKey) throws IOException {
        File dirToZip = new File(sourceDir);
        // try-with-resources closes the ZipOutputStream, which writes the archive's central
        // directory; without that close the zip would be incomplete.
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(outputZipFile))) {
            addFolderToZip(zipOut, dirToZip, "", progressKey);  // 从根目录开始
        }
    }

    /**
     * Only files produce entries, so an empty subdirectory leaves nothing in the archive. For
     * example, root/a/b.txt becomes entry "a/b.txt". The folder passed in must be a readable
     * directory, because listFiles returns null otherwise.
     */
    private static void addFolderToZip(ZipOutputStream zipOut, File folder, String baseName, String progressKey) throws IOException {
        File[] files = folder.listFiles();
        int size = files.length;
        for (int i = 0; i < size; i ++ ) {
            File file = files[i];
            if (file.isDirectory()) {
                addFolderToZip(zipOut, file, baseName + file.getName() + "/", progressKey);
            } else {
                try (FileInputStream fis = new FileInputStream(file)) {
                    zipOut.putNextEntry(new ZipEntry(baseName + file.getName()));
                    byte[] bytes = new byte[1024];
                    int length;
                    // Copies in 1 KB chunks until read returns -1. The entry is closed by the next
                    // putNextEntry or when the stream is closed.
                    while ((length = fis.read(bytes)) >= 0) {
                        zipOut.write(bytes, 0, length);
                    }
                }
                BackSystemCache.updateProgress(progressKey);
            }
        }
    }

    public static void main(String[] args) {
        try {
            String sourceDirectory = "back/ys";  // 要压缩的目录路径
            String outputZipFile = "back/ys.zip";  // 压缩文件路径（不可放在被压缩的目录内）
            zipDirectory(sourceDirectory, outputZipFile, null);
            System.out.println("Directory compressed successfully.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
