/*
 * Collects a process's whole standard output as UTF-8 text, reading until the stream ends, and
 * closes the stream afterwards.
 */
package com.solbedex.dockermanagement.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class RuntimeUtil {

    /**
     * 读取进程的标准输出
     */
    public static String response(Process process) throws IOException {
        try (InputStream in = process.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
