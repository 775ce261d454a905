package com.wellerix.dim.kafka.connect.validation.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Helpers of the request filters. The class cannot be instantiated.
 */
public final class FilterUtils {

    private FilterUtils() { }

    public static byte[] getByteArrayFromInputStream(InputStream inputStream) throws IOException {
        return inputStream.readAllBytes();
    }

    /**
     * An HTTP method with the pattern that the whole request path must match.
     */
    public static class MethodType {
        private final String method;
        private final Pattern pathPattern;

        public MethodType(String method, Pattern pathPattern) {
            this.method = method;
            this.pathPattern = pathPattern;
        }

        public boolean matchingWithMethodAndPath(String method, String path) {
            return this.method.equalsIgnoreCase(method) && pathPattern.matcher(path).matches();
        }

        public Pattern getPathPattern() {
            return pathPattern;
        }
    }

    /**
     * The JSON body of an aborted request, in the form of Connect's own error responses.
     */
    public static class ErrorMessage {
        private final int statusCode;
        private final String message;

        public ErrorMessage(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }

        @JsonProperty("error_code")
        public int getStatusCode() {
            return statusCode;
        }

        @JsonProperty("message")
        public String getMessage() {
            return message;
        }
    }
}
