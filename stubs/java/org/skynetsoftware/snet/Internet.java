// Stand-in for the snet library's Internet: runs a Request over HttpURLConnection.
package org.skynetsoftware.snet;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class Internet {

    private final Context context;

    public Internet(Context context) {
        this.context = context;
    }

    /**
     * Blocks until the exchange is over; a failed connection gives a Response with code 0.
     */
    public Response executeHttpRequest(Request request) {
        return executeHttpRequest(request, Collections.<String, String>emptyMap());
    }

    /**
     * As executeHttpRequest(Request), sending the given request headers too.
     */
    protected Response executeHttpRequest(Request request, Map<String, String> headers) {
        Response response = new Response();
        response.request = request.getRequestUrl();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(response.request).openConnection();
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getMethod() == Request.Method.POST) {
                writeBody(connection, request);
            }
            response.code = connection.getResponseCode();
            response.responseMessage = connection.getResponseMessage();
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.responseDataString = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            response.responseData = response.responseDataString;
        } catch (IOException e) {
            response.responseMessage = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (SNet.LOGGING) {
            Log.d("SNet", request.getMethod() + " " + response.request + " -> " + response.code);
        }
        return response;
    }

    private void writeBody(HttpURLConnection connection, Request request) throws IOException {
        connection.setDoOutput(true);
        if (request.getPostMethod() == Request.PostMethod.FORM_DATA) {
            String boundary = "snet" + System.nanoTime();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            for (Map.Entry<String, String> param : request.getSentParams().entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n");
            }
            for (Request.UploadFile file : request.getFiles()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + request.getFileParamName() + "\"; filename=\"" + file.getFileName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                out.write(readAll(openFile(file.getUri())));
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
            out.close();
        } else {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            write(out, request.getQuery());
            out.close();
        }
    }

    private InputStream openFile(String uri) throws IOException {
        return uri.contains("://") ? context.getContentResolver().openInputStream(Uri.parse(uri)) : new FileInputStream(uri);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * One HTTP exchange: status code and message, the body as text, and the URL asked for.
     */
    public static class Response {
        public int code;
        public String responseMessage;
        public String responseDataString;
        public Object responseData;
        public String request;

        public boolean isResponseOk() {
            return code >= 200 && code < 300;
        }
    }
}
