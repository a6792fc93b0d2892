package com.solbedex.dockermanagement.proxy;

import com.github.dockerjava.api.DockerClient;
import com.google.common.collect.ImmutableMap;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Configuration
@Component
public class ProxyServletConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ProxyServletConfiguration.class);
    @Autowired
    private BaseDockerClientProxy baseDockerClientProxy;
    /**
     * This one instance is returned by getProxyServlet(), used by the registration bean and
     * updated by SetFileEffectiveDate, so dates set here reach the servlet that serves requests.
     */
    private MyProxyServlet proxyServlet = new MyProxyServlet();

    /**
     * description: 设置过期时间
     */
    public void SetFileEffectiveDate(String tenantId, Date curFileEffectiveDate) {
        proxyServlet.getFileEffectiveDateMap().put(tenantId, curFileEffectiveDate);
    }

    public void proxy(String tenantId, String domainName, List<Map<String, String>> dockerImages) {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
        // Every image map must carry a "name" entry, or the filters throw. Portal images end in
        // "-portal"; common images are all others except names ending in "-mysql" or "redis", so
        // portal images land in both lists. Example: a-portal, a-api, a-mysql, a-redis give portal
        // [a-portal] and common [a-portal, a-api].
        List<Map<String, String>> portalImages = dockerImages.stream().filter(f -> f.get("name").endsWith("-portal")).collect(Collectors.toList());
        List<Map<String, String>> commonImages = dockerImages.stream().filter(f -> !f.get("name").endsWith("-mysql") && !f.get("name").endsWith("redis")).collect(Collectors.toList());

        if (null != portalImages) {
            log.info("<===开始加载前端代理");
            DockerComposeService.createResourcesProxyUrl(tenantId, domainName, dockerClient, portalImages);
        }
        log.info("<===开始加载服务代理");
        DockerComposeService.portalProxy(tenantId, domainName, dockerClient, commonImages);
    }


    @Autowired
    HttpServlet httpServlet;

    @Autowired
    MultipartConfigElement multipartConfigElement;

    // 配置URL路由
    @Bean("httpServletRegistration")
    public ServletRegistrationBean httpServletRegistration() {
        // Load order 1 makes the container initialise this servlet at startup instead of on first
        // request, and requests under these two prefixes go to it rather than the catch-all proxy
        // servlet.
        ServletRegistrationBean registrationBean = new ServletRegistrationBean(httpServlet, "/lq-control/*", "/admin/*");
        registrationBean.setLoadOnStartup(1);
        registrationBean.setMultipartConfig(multipartConfigElement);
        return registrationBean;
    }


    @Bean
    public Servlet getProxyServlet() {
        return proxyServlet;
    }

    @Bean(value = "proxyServletRegistration")
    public ServletRegistrationBean proxyServletRegistration() {
        ServletRegistrationBean registrationBean = new ServletRegistrationBean(getProxyServlet(), "/*");
        // targetUri is the literal string "null", not a null value, since ImmutableMap.of rejects
        // null values.
        Map<String, String> params = ImmutableMap.of("targetUri", "null",
                "log", "true");

        registrationBean.setInitParameters(params);
        return registrationBean;

    }

    // A servlet that echoes the request path
    public static class PathEchoServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            resp.getWriter().println("Handling request for path: " + req.getRequestURI());
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            doGet(req, resp);
        }
    }
}
