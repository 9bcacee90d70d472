// Stands in for the app's backend: reads the request parameters of the replacement server.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The parameters of one request, from the query string and from an urlencoded or multipart body.
 */
final class Form {

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern CONTENT_TYPE = Pattern.compile("(?im)^content-type:\\s*([^\\s;]+)");

    final Map<String, String> values = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();

    static Form read(HttpExchange exchange) throws IOException {
        Form form = new Form();
        form.urlencoded(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            form.multipart(new String(body, ISO_8859_1), type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            form.urlencoded(new String(body, UTF_8));
        }
        return form;
    }

    /**
     * The value, or null when it is missing or is the text "null".
     */
    String get(String name) {
        String value = values.get(name);
        return "null".equals(value) ? null : value;
    }

    private void urlencoded(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            if (!name.isEmpty()) {
                values.put(URLDecoder.decode(name, UTF_8), index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), UTF_8));
            }
        }
    }

    /**
     * The body is read as ISO-8859-1 so that each char is one byte: files keep their bytes and
     * text fields are decoded as UTF-8 afterwards.
     */
    private void multipart(String body, String boundary) {
        String delimiter = "--" + boundary;
        int position = body.indexOf(delimiter);
        while (position >= 0 && !body.startsWith("--", position + delimiter.length())) {
            int headersEnd = body.indexOf("\r\n\r\n", position);
            int next = headersEnd < 0 ? -1 : body.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (next < 0) {
                return;
            }
            String headers = body.substring(position + delimiter.length(), headersEnd);
            byte[] content = body.substring(headersEnd + 4, next).getBytes(ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    Matcher type = CONTENT_TYPE.matcher(headers);
                    String guessed = URLConnection.guessContentTypeFromName(fileName.group(1));
                    files.put(name.group(1), content);
                    fileTypes.put(name.group(1), type.find() && !type.group(1).equalsIgnoreCase("application/octet-stream")
                            ? type.group(1) : guessed != null ? guessed : "application/octet-stream");
                } else {
                    values.put(name.group(1), new String(content, UTF_8));
                }
            }
            position = next + 2;
        }
    }
}
