/*
 * Performs a one-time text substitution in a UTF-8 file: the whole file is read into memory, the
 * first occurrence of old is swapped for replacement, and the result is written back, so calls
 * after that return false once replacement is present.
 */
package com.solbedex.dockermanagement.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtil {

    /**
     * 把文件中的 old 换成 replacement（只换第一处）
     *
     * @return false 文件不存在、不含 old 或已经改过
     */
    public static boolean startModify(String path, String old, String replacement) {
        Path file = Paths.get(path);
        // Missing paths and directories both return false without reading anything.
        if (!Files.isRegularFile(file)) {
            return false;
        }
        try {
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            if (content.contains(replacement) || !content.contains(old)) {
                return false;
            }
            int index = content.indexOf(old);
            content = content.substring(0, index) + replacement + content.substring(index + old.length());
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
