/*
 * Unchecked, so callers need not declare it; one constructor takes only a message, the other also
 * keeps the underlying cause.
 */
package com.solbedex.dockermanagement.ai;

/**
 * 模型服务调用异常
 */
public class LlmException extends RuntimeException {

    public LlmException(String message) {
        super(message);
    }

    public LlmException(String message, Throwable cause) {
        super(message, cause);
    }
}
