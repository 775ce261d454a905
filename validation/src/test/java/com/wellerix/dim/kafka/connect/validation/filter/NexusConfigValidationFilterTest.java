/*
 * Tests the request filter that ValidationExtension registers with the Connect REST server, which
 * checks each connector config's nexus.url against the comma-separated list in
 * kafka.connect.allowed.nexus.urls. Requests are Mockito mocks, so the filter's effects are
 * observed through abortWith and setEntityStream. Create (POST connectors) and config update (PUT
 * connectors/<name>/config) with an unlisted URL are aborted with a 500 and an error body. Config
 * validation gets a 200 and ConfigInfos that hold the error. Other requests pass without their
 * body being read. An empty list lets any URL through, and a list containing a config reference
 * makes building the filter throw.
 */
package com.wellerix.dim.kafka.connect.validation.filter;

import com.wellerix.dim.kafka.connect.validation.extension.ValidationExtension;
import com.wellerix.dim.kafka.connect.validation.util.FilterUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Configurable;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.kafka.connect.rest.ConnectRestExtensionContext;
import org.apache.kafka.connect.runtime.rest.entities.ConfigInfos;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class NexusConfigValidationFilterTest {

    /**
     * The same text is expected whether the filter aborts a create or update or reports the error
     * inside a validation answer.
     */
    private static final String WRONG_URL_MESSAGE = "Invalid value for nexus.url : http://c";

    /**
     * The filter as the worker gets it: configured from the worker's settings and registered by the extension.
     */
    private static ContainerRequestFilter filterFor(String allowedUrls) {
        ValidationExtension extension = new ValidationExtension();
        extension.configure(Map.of("kafka.connect.allowed.nexus.urls", allowedUrls, "config.providers", "file"));
        ConnectRestExtensionContext context = mock(ConnectRestExtensionContext.class);
        @SuppressWarnings("unchecked")
        Configurable<?> configurable = mock(Configurable.class);
        // thenAnswer is used because thenReturn does not accept the wildcard type Configurable<?>.
        when(context.configurable()).thenAnswer(invocation -> configurable);
        extension.register(context);
        ArgumentCaptor<ContainerRequestFilter> filter = ArgumentCaptor.forClass(ContainerRequestFilter.class);
        // verify expects exactly one register call, so this also fails if the extension registers
        // no filter or more than one.
        verify(configurable).register(filter.capture());
        return filter.getValue();
    }

    /**
     * Only the method, the path and the body are stubbed, and the path carries no leading slash.
     */
    private static ContainerRequestContext request(String method, String path, String body) {
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        UriInfo uriInfo = mock(UriInfo.class);
        when(uriInfo.getPath()).thenReturn(path);
        when(request.getMethod()).thenReturn(method);
        when(request.getUriInfo()).thenReturn(uriInfo);
        // A stream can be read only once, so a filter that reads the body has to hand Connect a
        // fresh stream.
        when(request.getEntityStream()).thenReturn(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return request;
    }

    private static Response abortedResponse(ContainerRequestContext request) {
        ArgumentCaptor<Response> response = ArgumentCaptor.forClass(Response.class);
        // This fails unless the filter called abortWith exactly once.
        verify(request).abortWith(response.capture());
        return response.getValue();
    }

    private static String errorMessageOf(Response response) {
        // Both the HTTP status and the error_code in the body must be 500.
        assertEquals(500, response.getStatus());
        FilterUtils.ErrorMessage error = (FilterUtils.ErrorMessage) response.getEntity();
        assertEquals(500, error.getStatusCode());
        return error.getMessage();
    }

    @Test
    void createAndUpdateWithUnlistedNexusUrlAreRefused() throws Exception {
        ContainerRequestFilter filter = filterFor("http://a,http://b");

        ContainerRequestContext create = request("POST", "connectors",
                "{\"name\": \"n\", \"config\": {\"nexus.url\": \"http://c\"}}");
        filter.filter(create);
        assertEquals(WRONG_URL_MESSAGE, errorMessageOf(abortedResponse(create)));

        // The trailing slash on the update path must still match the update pattern.
        ContainerRequestContext update = request("PUT", "connectors/n/config/", "{\"nexus.url\": \"http://c\"}");
        filter.filter(update);
        assertEquals(WRONG_URL_MESSAGE, errorMessageOf(abortedResponse(update)));
    }

    @Test
    void validateWithUnlistedNexusUrlAnswersConfigInfosWithTheError() throws Exception {
        // For validation, the filter answers in Connect's place and does not pass the request on.
        ContainerRequestContext validate = request("PUT", "connector-plugins/SomeConnector/config/validate",
                "{\"nexus.url\": \"http://c\"}");
        filterFor("http://a,http://b").filter(validate);

        Response response = abortedResponse(validate);
        assertEquals(200, response.getStatus());
        ConfigInfos configInfos = (ConfigInfos) response.getEntity();
        assertEquals(1, configInfos.errorCount());
        // The single entry carries the name nexus.url and the same message as the aborted
        // requests.
        assertEquals("nexus.url", configInfos.values().get(0).configValue().name());
        assertEquals(java.util.List.of(WRONG_URL_MESSAGE), configInfos.values().get(0).configValue().errors());
    }

    @Test
    void listedUrlMissingUrlAndOtherRequestsPassUntouched() throws Exception {
        ContainerRequestFilter filter = filterFor("http://a,http://b");

        String body = "{\"name\": \"n\", \"config\": {\"nexus.url\": \"http://a\"}}";
        ContainerRequestContext listed = request("POST", "connectors/", body);
        filter.filter(listed);
        verify(listed, never()).abortWith(any());
        // the body that was read is handed back for Connect to read
        ArgumentCaptor<InputStream> entity = ArgumentCaptor.forClass(InputStream.class);
        verify(listed).setEntityStream(entity.capture());
        // The bytes handed back are exactly the bytes sent, so Connect reads the body unchanged.
        assertArrayEquals(body.getBytes(StandardCharsets.UTF_8), entity.getValue().readAllBytes());

        // A config update without nexus.url is not refused.
        ContainerRequestContext withoutUrl = request("PUT", "connectors/n/config", "{\"topics\": \"t\"}");
        filter.filter(withoutUrl);
        verify(withoutUrl, never()).abortWith(any());

        // None of these method and path pairs is a create, update or validate, so their body,
        // though not JSON, must never be opened.
        for (String[] methodAndPath : new String[][] {{"POST", "connectors/n/restart"}, {"GET", "connectors"},
                {"PUT", "connectors/n/pause"}, {"DELETE", "connectors/n"}}) {
            ContainerRequestContext other = request(methodAndPath[0], methodAndPath[1], "not json");
            filter.filter(other);
            // Showing the stream was never asked for proves the filter decided on method and path
            // alone.
            verify(other, never()).getEntityStream();
            verify(other, never()).abortWith(any());
        }
    }

    @Test
    void createWhoseBodyIsNotJsonIsRefused() throws Exception {
        ContainerRequestContext create = request("POST", "connectors", "not json");
        // A create body that fails to parse as JSON is refused with a 500 whose message names the
        // failure.
        filterFor("http://a").filter(create);
        assertEquals("Reading connector content from the request failed: Invalid Body",
                errorMessageOf(abortedResponse(create)));
    }

    @Test
    void withoutAllowListEveryUrlPasses() throws Exception {
        ContainerRequestContext create = request("POST", "connectors",
                "{\"name\": \"n\", \"config\": {\"nexus.url\": \"http://c\"}}");
        // An empty allow-list string turns the check off, so even an unlisted URL is let through.
        filterFor("").filter(create);
        verify(create, never()).abortWith(any());
    }

    @Test
    void allowListWithConfigReferenceFailsAtStart() {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> filterFor("http://a,${file:/secrets.properties:nexus}"));
        assertEquals("The property kafka.connect.allowed.nexus.urls contains config references", error.getMessage());
    }
}
