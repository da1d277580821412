/*
 * Logs each HTTP call passing through an OkHttp chain at one of four levels, writing through a
 * pluggable Logger that defaults to Android debug logging. intercept prints the request line, then
 * optionally headers and body, forwards the request, times it, and prints the response status
 * line, headers and body the same way. Reading the response body consumes it, so at BODY level the
 * response handed back is rebuilt around the logged text.
 */
package com.syvarex.android.polyfazer.net.core;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * An OkHttp interceptor which logs request and response information.
 *
 * <p>PDF response bodies are not logged; other response bodies are logged in chunks of 1000 characters.
 */

public final class LoggingInterceptor implements Interceptor {
    /**
     * Fallback charset for request bodies whose content type is missing or names no charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static final String TAG = LoggingInterceptor.class.getSimpleName();

    /**
     * The available logging levels
     */
    public enum Level {
        /** No logs */
        NONE,
        /** Logs request and response lines */
        BASIC,
        /** Logs request and response lines plus their respective headers. */
        HEADERS,
        /** Logs request and response lines plus their respective headers and bodies (if present). */
        BODY
    }

    /**
     * Standard output interface used for writing logging messages
     */
    public interface Logger {
        Logger DEFAULT = new Logger() {
            @Override
            public void log(String message) {
                Log.d(TAG, message);
            }
        };

        void log(String message);
    }

    private final Logger logger;

    /**
     * Defines the current logging level
     */
    private volatile Level level = Level.NONE;

    /**
     * Default constructor
     */
    public LoggingInterceptor() {
        this(Logger.DEFAULT);
    }

    /**
     * Constructor
     *
     * @param logger Instance of logger to be used
     */
    public LoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    /**
     * Sets the logging level for the logger.
     *
     * @param level Logging level to use
     */
    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Reads the volatile level once, so a setLevel call from another thread cannot switch
        // levels partway through one request.
        Level level = this.level;

        Request request = chain.request();

        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        boolean logBody = level == Level.BODY;
        boolean logHeaders = logBody || level == Level.HEADERS;

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        Connection connection = chain.connection();
        // The connection is null when the chain has none, as for an application interceptor; the
        // request line then reports HTTP/1.1.
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;

        String logMessage = "--> " + request.method() + ' ' + requestPath(request.url()) + ' ' + protocol(protocol);

        if (!logHeaders && hasRequestBody) {
            // contentLength is -1 when the length is unknown, and that value is printed as is.
            logMessage += " (" + requestBody.contentLength() + "-byte body)";
        }
        logger.log(logMessage);

        if (logHeaders) {
            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                logger.log(headers.name(i) + ": " + headers.value(i));
            }

            if (logBody && hasRequestBody) {
                // The body is written into a buffer so its bytes can be decoded for the log; the
                // charset comes from the content type, falling back to UTF-8.
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);

                Charset charset = UTF8;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    charset = contentType.charset(UTF8);
                }

                logger.log("");
                logger.log(buffer.readString(charset));
            }

            String requestEndLogMessage = "--> END " + request.method();

            if (logBody && hasRequestBody) {
                requestEndLogMessage += " (" + requestBody.contentLength() + "-byte body)";
            }
            logger.log(requestEndLogMessage);
        }

        long startNs = System.nanoTime();
        Response response = chain.proceed(request);
        // The elapsed time covers the rest of the chain, including the network round trip,
        // measured with nanoTime and reported in whole milliseconds.
        long tookMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();

        logger.log("<-- " + protocol(response.protocol()) +
                ' ' + response.code() +
                ' ' + response.message() +
                " (" + tookMillis + "ms" +
                (!logHeaders
                        ? ", " + responseBody.contentLength() + "-byte body"
                        : "") +
                ')');

        if (logHeaders) {
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                logger.log(headers.name(i) + ": " + headers.value(i));
            }

            // Exact string comparison, so a content type with parameters such as a charset does
            // not count as PDF and its body is logged.
            boolean isPdf = responseBody != null
                    && responseBody.contentType() != null
                    && responseBody.contentType().toString().equals(
                    "application/pdf");

            if (logBody && !isPdf && responseBody != null) {
                String responseBodyString = responseBody.string();

                logger.log("Body " + responseBody.contentType() + ":");

                // Splits the text into pieces of at most 1000 characters: a 2500-character body
                // runs i from 0 to 2 and logs characters 0-1000, 1000-2000 and 2000-2500.
                for (int i = 0; i <= responseBodyString.length() / 1000; i++) {
                    logger.log(responseBodyString.substring(i * 1000,
                            (i + 1) * 1000 > responseBodyString.length() ? responseBodyString.length() : (i + 1) * 1000));
                }

                // The body was consumed above, so the response gets a fresh copy of it
                response = response.newBuilder()
                        .body(ResponseBody.create(responseBody.contentType(), responseBodyString))
                        .build();
            }

            String responseEndLog = "<-- END HTTP";
            if (logBody) {
                responseEndLog += " (" + responseBody.contentLength() + "-byte body)";
            }
            logger.log(responseEndLog);
        }

        return response;
    }

    private static String protocol(Protocol protocol) {
        // Every protocol other than HTTP/1.0 is printed as HTTP/1.1.
        return protocol == Protocol.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1";
    }

    private static String requestPath(HttpUrl url) {
        // Uses the encoded path plus the encoded query when present, so path /stations with query
        // page=2 logs as /stations?page=2; scheme and host are left out.
        String path = url.encodedPath();
        String query = url.encodedQuery();
        return query != null ? (path + '?' + query) : path;
    }
}
