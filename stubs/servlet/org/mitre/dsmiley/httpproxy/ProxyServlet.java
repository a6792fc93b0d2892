/*
 * Stand-in for the base class of an HTTP reverse-proxy servlet library that no package registry
 * here serves. It is our own small code on Apache HttpClient 4.5 and the Servlet API, and it holds
 * only what MyProxyServlet calls (and the init params ProxyServletConfiguration sets). It is not
 * the library's code.
 */
package org.mitre.dsmiley.httpproxy;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class ProxyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Request attribute: the target URI the proxied path is appended to (a String). */
    public static final String ATTR_TARGET_URI = ProxyServlet.class.getSimpleName() + ".targetUri";
    /** Request attribute: the HttpHost the request is executed against. */
    public static final String ATTR_TARGET_HOST = ProxyServlet.class.getSimpleName() + ".targetHost";

    /** Headers that belong to one connection and are not passed through (RFC 7230 6.1). */
    private static final Set<String> HOP_BY_HOP = new HashSet<>(Arrays.asList(
            "connection", "keep-alive", "proxy-authenticate", "proxy-authorization",
            "te", "trailer", "trailers", "transfer-encoding", "upgrade"));

    /** Whether subclasses add X-Forwarded-For / X-Forwarded-Proto. */
    protected boolean doForwardIP = true;
    /** The "log" init param: log each proxied request through the servlet log. */
    protected boolean doLog = false;
    /** The "targetUri" init param; null when absent or "null" (each request sets ATTR_TARGET_URI). */
    protected String targetUri;

    private transient HttpClient proxyClient;

    @Override
    public void init() throws ServletException {
        doLog = Boolean.parseBoolean(getInitParameter("log"));
        String target = getInitParameter("targetUri");
        targetUri = (target == null || target.isEmpty() || "null".equals(target)) ? null : target;
        proxyClient = createHttpClient();
    }

    /** Called once from init(); the client serves every request until destroy(). */
    protected HttpClient createHttpClient() {
        return HttpClientBuilder.create().disableRedirectHandling().disableCookieManagement().build();
    }

    /** The target URI attribute (or the targetUri param) + the encoded path info + "?query". */
    protected String rewriteUrlFromRequest(HttpServletRequest servletRequest) {
        Object target = servletRequest.getAttribute(ATTR_TARGET_URI);
        StringBuilder uri = new StringBuilder(target != null ? target.toString() : String.valueOf(targetUri));
        String pathInfo = servletRequest.getPathInfo();
        if (pathInfo != null) {
            uri.append(encodePath(pathInfo));
        }
        String query = servletRequest.getQueryString();
        if (query != null && !query.isEmpty()) {
            uri.append('?').append(query);
        }
        return uri.toString();
    }

    /** A request whose body streams from the servlet input, with its content length (-1 = unknown). */
    protected HttpRequest newProxyRequestWithEntity(String method, String proxyRequestUri,
                                                    HttpServletRequest servletRequest) throws IOException {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(method, proxyRequestUri);
        request.setEntity(new InputStreamEntity(servletRequest.getInputStream(), servletRequest.getContentLengthLong()));
        return request;
    }

    /** Copies the client's headers except hop-by-hop ones and Content-Length; Host names the target. */
    protected void copyRequestHeaders(HttpServletRequest servletRequest, HttpRequest proxyRequest) {
        Enumeration<String> names = servletRequest.getHeaderNames();
        for (String name : names == null ? Collections.<String>emptyList() : Collections.list(names)) {
            if (HOP_BY_HOP.contains(name.toLowerCase()) || HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name)) {
                continue;
            }
            if (HttpHeaders.HOST.equalsIgnoreCase(name)) {
                HttpHost host = (HttpHost) servletRequest.getAttribute(ATTR_TARGET_HOST);
                if (host != null) {
                    proxyRequest.addHeader(HttpHeaders.HOST, host.toHostString());
                }
                continue;
            }
            for (String value : Collections.list(servletRequest.getHeaders(name))) {
                proxyRequest.addHeader(name, value);
            }
        }
    }

    /** Executes the request on the client against the ATTR_TARGET_HOST host. */
    protected HttpResponse doExecute(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                     HttpRequest proxyRequest) throws IOException {
        HttpHost host = (HttpHost) servletRequest.getAttribute(ATTR_TARGET_HOST);
        if (doLog) {
            log("proxy " + servletRequest.getMethod() + " uri: " + servletRequest.getRequestURI()
                    + " -- " + host + " " + proxyRequest.getRequestLine().getUri());
        }
        // A fresh cookie store per request: a client built with cookie management on must not keep one
        // user's backend cookies and send them with another user's requests.
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(new BasicCookieStore());
        return proxyClient.execute(host, proxyRequest, context);
    }

    /** Copies the backend's headers except hop-by-hop ones. */
    protected void copyResponseHeaders(HttpResponse proxyResponse, HttpServletRequest servletRequest,
                                       HttpServletResponse servletResponse) {
        for (Header header : proxyResponse.getAllHeaders()) {
            if (!HOP_BY_HOP.contains(header.getName().toLowerCase())) {
                servletResponse.addHeader(header.getName(), header.getValue());
            }
        }
    }

    /** Streams the backend's body, if any, to the servlet output. */
    protected void copyResponseEntity(HttpResponse proxyResponse, HttpServletResponse servletResponse,
                                      HttpRequest proxyRequest, HttpServletRequest servletRequest) throws IOException {
        HttpEntity entity = proxyResponse.getEntity();
        if (entity != null) {
            entity.writeTo(servletResponse.getOutputStream());
        }
    }

    /** Aborts the request when it can be aborted, then rethrows the exception as it fits. */
    protected void handleRequestException(HttpRequest proxyRequest, Exception e)
            throws ServletException, IOException {
        if (proxyRequest instanceof HttpUriRequest) {
            ((HttpUriRequest) proxyRequest).abort();
        }
        if (e instanceof ServletException) {
            throw (ServletException) e;
        }
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
    }

    @Override
    public void destroy() {
        if (proxyClient instanceof Closeable) {
            try {
                ((Closeable) proxyClient).close();
            } catch (IOException e) {
                log("while closing the proxy HttpClient", e);
            }
        }
        super.destroy();
    }

    /** Percent-encodes a decoded path (UTF-8), keeping the characters a URI path allows as they are. */
    private static String encodePath(String path) {
        StringBuilder out = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~!$&'()*+,;=:@/".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append(String.format("%%%02X", b & 0xff));
            }
        }
        return out.toString();
    }
}
