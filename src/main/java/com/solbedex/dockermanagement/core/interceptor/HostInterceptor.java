/*
 * Lets a request proceed only when it arrived on local port 8080. On any other port preHandle
 * returns false, so the handler never runs and nothing is written to the response here.
 */
package com.solbedex.dockermanagement.core.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * @Description: 主机拦截器
 */
public class HostInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (request.getLocalPort() != 8080) {
            return false;
        } else {
            return true;
        }
    }
}
