package com.solbedex.dockermanagement.core.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * @Description: 配置拦截器
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Autowired
    private AiTokenInterceptor aiTokenInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // HostInterceptor is created with new rather than injected, so it is not a Spring bean and
        // gets no injection.
        registry.addInterceptor(new HostInterceptor()).addPathPatterns("/index").excludePathPatterns("/docker/**");
        // AI 平台接口令牌拦截：整控 /admin/ai/** 下的接口
        registry.addInterceptor(aiTokenInterceptor).addPathPatterns("/ai/**");
    }
}
