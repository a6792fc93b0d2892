/*
 * Supports a restore step with progress tracking. unzipSize counts an archive's file entries,
 * which matches the number of RestoreSystemCache.updateProgress calls that unzip makes for the
 * same archive, because unzip reports progress once per extracted file and never for directories.
 */
package com.solbedex.dockermanagement.core.util;

import com.solbedex.dockermanagement.core.common.RestoreSystemCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtility {

    /**
     * 压缩包中的文件数（不含目录）
     */
    public static int unzipSize(String zipFilePath) throws IOException {
        int size = 0;
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                // Directories are left out of the count because unzip reports no progress for
                // them.
                if (!entries.nextElement().isDirectory()) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * 解压到 destDir，每解压一个文件更新一次恢复进度
     */
    public static void unzip(String progressKey, String zipFilePath, String destDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // The parent directory must be created here because an archive may list a file
                // before its directory entry, or without one.
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // REPLACE_EXISTING lets a restore overwrite files that are already in the
                    // destination.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                RestoreSystemCache.updateProgress(progressKey);
            }
        }
    }
}
