/*
 * Stream helpers: read drains a stream into a UTF-8 string, and download copies a stream to a file
 * path. Both take ownership of the stream passed in and close it.
 */
package com.solbedex.dockermanagement.lic.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;

public class FileUtil {

    /**
     * 读取流中的全部文本（UTF-8），读完关闭流
     */
    public static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        }
    }

    /**
     * 把流写入文件，父目录不存在时创建，读完关闭流
     */
    public static void download(InputStream in, String path) throws IOException {
        Path target = Paths.get(path);
        // getParent is null for a bare file name, which is then written relative to the working
        // directory and no directories are created.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        try (InputStream input = in) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
