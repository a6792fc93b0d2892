package com.solbedex.dockermanagement.proxy;

import com.solbedex.dockermanagement.lic.LicScheduler;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.mitre.dsmiley.httpproxy.ProxyServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Data
public class MyProxyServlet extends ProxyServlet {

    private static final Logger log = LoggerFactory.getLogger(MyProxyServlet.class);

    private Map<String, Date> fileEffectiveDateMap = new HashMap<>(16);

    /**
     * IP 正则表达式
     */
    private static final Pattern IP_PATTERN = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * 创建 httpClient
     */
    @Override
    protected HttpClient createHttpClient() {

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // 200 total with 50 per route means one backend host can hold at most a quarter of the
        // pool.
        connectionManager.setMaxTotal(200);  // 总连接数
        connectionManager.setDefaultMaxPerRoute(50);  // 每个路由的最大连接数

        HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                .setConnectionManager(connectionManager);

        return clientBuilder.build();

    }

    /**
     * 判断请求是否来自域名
     *
     * @param request
     */
    public static boolean isRequestFromDomain(HttpServletRequest request) {
        String host = request.getHeader("Host");
        if (host != null && !host.isEmpty()) {
            // Only a bare dotted IPv4 matches, with octets not range-checked. A Host with a port,
            // or a hostname, counts as domain access.
            return !IP_PATTERN.matcher(host).matches(); // 不匹配 IP，即来自域名访问
        }
        return false;
    }

    /**
     * 请求转发
     *
     * @param servletRequest
     * @param servletResponse
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void service(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse)
            throws ServletException, IOException {

        /**
         * 构建完整路径并截取第一个斜杆前的字符串
         */
        String host = servletRequest.getHeader("Host");
        String path = servletRequest.getPathInfo();
        // A null path info becomes "", so the first segment is also "".
        path = path == null ? "" : path;
        String firstPath = getFirstPath(path);
        boolean isIntegrate = false;
        
        // The first-segment match ignores case, and so does the replace: "/Integrate/x" becomes
        // "/integration-system/x".
        if ("integrate".equalsIgnoreCase(firstPath)) {
            firstPath = "integration-system";
            // Only the first segment is replaced: "/integrate/a/integrate" becomes
            // "/integration-system/a/integrate".
            path = path.replaceFirst("(?i)integrate", "integration-system");
            isIntegrate = true;
        }
        /**
         * 获取资源的代理路径
         */
        ProxyMapping proxyMapping = ProxyMappingGroup.defaultGet("default");
        // The Host header, including any port, must equal the domain key exactly to override the
        // default mapping.
        if (ProxyMappingGroup.domainContainsKey(host)) {
            proxyMapping = ProxyMappingGroup.domainGet(host);
            log.info("域名:" + proxyMapping);
        }
        if (proxyMapping == null) {
            log.info("无代理:" + ProxyMappingGroup.defaultGet("default"));
            proxyMapping = new ProxyMapping();
        }
        //lic 过期则拒绝代理
        if (!LicScheduler.isFlag(proxyMapping.getTenantId())) {
            log.info("《==:" + ProxyMappingGroup.defaultGet("default"));
            // Thrown before any backend call, so the client gets the container's error response.
            throw new ServletException("lic已过期");
        }


        // Targets are keyed by the first path segment; with no match the resources site takes the
        // whole request.
        String url = proxyMapping.getProxyUrl(firstPath);
        log.info("url:{};", url);
        //获取前端的代理路径
        String resourcesProxyUrl = proxyMapping.getResourcesProxyUrl();
        log.info("resourcesProxyUrl:{}", resourcesProxyUrl);
        boolean isResources = false;
        if (StringUtils.isEmpty(url)) {
            if (StringUtils.isEmpty(resourcesProxyUrl)) {
                log.info("记录请求Path:{}", firstPath);
                log.info("记录代理配置:{}", proxyMapping.toString());
                throw new ServletException("缺少资源站点请找管理员确认");
            }
            // The full path is appended with its leading slash, so resourcesProxyUrl should not
            // end in one.
            url = resourcesProxyUrl + path;
            isResources = true;
        }

        //Make the Request
        if (servletRequest.getAttribute(ATTR_TARGET_URI) == null) {
            if (!isResources) {
                servletRequest.setAttribute(ATTR_TARGET_URI, url);
            } else {
                servletRequest.setAttribute(ATTR_TARGET_URI, resourcesProxyUrl);
            }
        }

        if (servletRequest.getAttribute(ATTR_TARGET_HOST) == null) {
            // 从提供的URI构建目标主机
            URL trueUrl = new URL(url);
            servletRequest.setAttribute(ATTR_TARGET_HOST, new HttpHost(trueUrl.getHost(), trueUrl.getPort(), trueUrl.getProtocol()));
        }

        String method = servletRequest.getMethod();
        String proxyRequestUri = rewriteUrlFromRequest(servletRequest);
        if (isIntegrate) {
            proxyRequestUri = proxyRequestUri.replaceFirst("(?i)integrate", "integration-system");
        }
        log.info("proxyRequestUri:{};", proxyRequestUri);
        HttpRequest proxyRequest;

        // 带有请求体时构建带实体的代理请求
        if (servletRequest.getHeader(HttpHeaders.CONTENT_LENGTH) != null ||
                servletRequest.getHeader(HttpHeaders.TRANSFER_ENCODING) != null) {
            // Only requests announcing Content-Length or Transfer-Encoding get a body; others are
            // sent without one.
            proxyRequest = newProxyRequestWithEntity(method, proxyRequestUri, servletRequest);
        } else {
            proxyRequest = new BasicHttpRequest(method, proxyRequestUri);
        }

        copyRequestHeaders(servletRequest, proxyRequest);

        // This runs after the header copy, so its setHeader replaces any copied X-Forwarded-For.
        setXForwardedForHeader(servletRequest, proxyRequest);

        HttpResponse proxyResponse = null;
        try {
            // Execute the request
            proxyResponse = doExecute(servletRequest, servletResponse, proxyRequest);

            // Process the response:

            //   Pass the response code. This method with the "reason phrase" is deprecated but it's the only way to pass the
            //   reason along too.
            //noinspection deprecation
            int statusCode = proxyResponse.getStatusLine().getStatusCode();
            log.info("statusCode:{};", statusCode);
            servletResponse.setStatus(statusCode, proxyResponse.getStatusLine().getReasonPhrase());

            //   Copy response headers to servlet response
            copyResponseHeaders(proxyResponse, servletRequest, servletResponse);

            // Send the content to the client
            if (statusCode == HttpServletResponse.SC_NOT_MODIFIED) {
                // 304 needs special handling.
                // Don't send body entity/content!
                servletResponse.setIntHeader(HttpHeaders.CONTENT_LENGTH, 0);
            } else {
                copyResponseEntity(proxyResponse, servletResponse, proxyRequest, servletRequest);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            handleRequestException(proxyRequest, ex);
        } finally {
            // make sure the entire entity was consumed, so the connection is released
            if (proxyResponse != null) {
                EntityUtils.consumeQuietly(proxyResponse.getEntity());
            }
        }
    }

    /**
     * 执行代理请求
     *
     * @param servletRequest
     * @param servletResponse
     * @param proxyRequest
     */
    @Override
    protected HttpResponse doExecute(HttpServletRequest servletRequest, HttpServletResponse servletResponse, HttpRequest proxyRequest) throws IOException {
        return super.doExecute(servletRequest, servletResponse, proxyRequest);
    }

    /**
     * 设置Xffwd
     *
     * @param servletRequest
     * @param proxyRequest
     */
    private void setXForwardedForHeader(HttpServletRequest servletRequest,
                                        HttpRequest proxyRequest) {
        // doForwardIP is the library's flag; when it is off, neither forwarding header is set.
        if (doForwardIP) {
            String forHeaderName = "X-Forwarded-For";
            String forHeader = servletRequest.getRemoteAddr();
            String existingForHeader = servletRequest.getHeader(forHeaderName);
            if (existingForHeader != null) {
                // An incoming "a, b" becomes "a, b" followed by the remote address.
                forHeader = existingForHeader + ", " + forHeader;
            }
            proxyRequest.setHeader(forHeaderName, forHeader);

            String protoHeaderName = "X-Forwarded-Proto";
            String protoHeader = servletRequest.getScheme();
            proxyRequest.setHeader(protoHeaderName, protoHeader);
        }
    }

    /**
     * 获取第一个斜杠前的字符串
     *
     * @param path
     */
    private String getFirstPath(String path) {
        // Assumes a leading "/": "/app/x" gives "app", "/app" gives "app", and "/" gives "".
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        path = path.substring(1, path.length());
        int index = path.indexOf("/");
        // The test is index > 0, so "//x" returns "/x" rather than "".
        if (index > 0) {
            return path.substring(0, index);
        } else {
            return path;
        }
    }
}
