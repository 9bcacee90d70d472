// Stand-in for the snet library's Request: method, URL, parameters, upload files and handlers of one HTTP request.
package org.skynetsoftware.snet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {

    public enum Method {
        GET, POST
    }

    /**
     * POST bodies are urlencoded forms unless FORM_DATA (multipart, with the files) is set.
     */
    public enum PostMethod {
        FORM_DATA
    }

    private static String defaultRequestUrl;

    private final Method method;
    private String requestUrl = defaultRequestUrl;
    private final List<String> urlParts = new ArrayList<>();
    private final Map<String, Object> params = new LinkedHashMap<>();
    private RequestHandler requestHandler;
    private PostMethod postMethod;
    private String fileParamName;
    private UploadFile[] files = new UploadFile[0];
    private ResponseHandler.ResponseMessagePolicy responseMessagePolicy = new ResponseHandler.ResponseMessagePolicy();
    private boolean allowEmptyValues;

    public Request(RequestHandler requestHandler, Method method) {
        this.requestHandler = requestHandler;
        this.method = method;
    }

    /**
     * Base URL of every request made afterwards.
     */
    public static void setDefaultRequestUrl(String url) {
        defaultRequestUrl = url;
    }

    public void setRequestUrl(String url) {
        requestUrl = url;
    }

    /**
     * Parts are joined to the base with "/"; a leading "/" of the part is dropped.
     */
    public Request addUrlPart(String part) {
        urlParts.add(part.startsWith("/") ? part.substring(1) : part);
        return this;
    }

    public void addParam(String name, Object value) {
        params.put(name, value);
    }

    /**
     * The callers do not show what the flag means; the parameter is added as by addParam(String, Object).
     */
    public void addParam(String name, Object value, boolean flag) {
        addParam(name, value);
    }

    public String getParam(String name) {
        Object value = params.get(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The full URL; for GET it carries the parameters as its query string.
     */
    public String getRequestUrl() {
        String query = getQuery();
        return method == Method.GET && !query.isEmpty() ? getUrl() + "?" + query : getUrl();
    }

    /**
     * A parameter with a null value is left out, or sent as empty text when empty values are allowed.
     */
    public void setAllowEmptyValues(boolean allowEmptyValues) {
        this.allowEmptyValues = allowEmptyValues;
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public void setResponseMessagePolicy(ResponseHandler.ResponseMessagePolicy responseMessagePolicy) {
        this.responseMessagePolicy = responseMessagePolicy;
    }

    public void setPostMethod(PostMethod postMethod) {
        this.postMethod = postMethod;
    }

    public void setFileParamName(String fileParamName) {
        this.fileParamName = fileParamName;
    }

    public void setFiles(UploadFile... files) {
        this.files = files;
    }

    Method getMethod() {
        return method;
    }

    PostMethod getPostMethod() {
        return postMethod;
    }

    String getFileParamName() {
        return fileParamName;
    }

    UploadFile[] getFiles() {
        return files;
    }

    ResponseHandler.ResponseMessagePolicy getResponseMessagePolicy() {
        return responseMessagePolicy;
    }

    String getUrl() {
        StringBuilder url = new StringBuilder(requestUrl);
        for (String part : urlParts) {
            if (url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            url.append(part);
        }
        return url.toString();
    }

    /**
     * The parameters to send, as text, in the order they were added.
     */
    Map<String, String> getSentParams() {
        Map<String, String> sent = new LinkedHashMap<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                sent.put(param.getKey(), String.valueOf(param.getValue()));
            } else if (allowEmptyValues) {
                sent.put(param.getKey(), "");
            }
        }
        return sent;
    }

    String getQuery() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : getSentParams().entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * A file to upload: a content:// (or other scheme) URI read through the ContentResolver, or a file path.
     */
    public static class UploadFile {
        private String uri;
        private String fileName;

        public void setUri(String uri) {
            this.uri = uri;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        String getUri() {
            return uri;
        }

        String getFileName() {
            return fileName;
        }
    }
}
