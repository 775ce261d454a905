/*
 * Intercepts three kinds of Kafka Connect REST requests (connector creation, config update and
 * plugin config validation) and rejects any whose nexus.url is not one of the allowed values.
 * filter matches the HTTP method and path against ALLOWED_REQUESTS. It then reads the JSON body,
 * which is a name-and-config object for creation or a flat config map otherwise, and buffers it so
 * the endpoint can still read it. A mismatch aborts with a 500 error message, except on the
 * validate endpoint, which gets a 200 ConfigInfos reply carrying the error. The allowed set is
 * fixed in the constructor and only read afterwards.
 */
package com.wellerix.dim.kafka.connect.validation.filter;

import com.wellerix.dim.kafka.connect.validation.util.FilterUtils;
import com.wellerix.dim.kafka.connect.validation.util.ValidationConfig;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

import org.apache.kafka.connect.runtime.rest.entities.ConfigInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConfigInfos;
import org.apache.kafka.connect.runtime.rest.entities.ConfigValueInfo;
import org.apache.kafka.connect.runtime.rest.errors.ConnectRestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container Request Filter implementation for validating the nexus.url in the connector config.
 *
 * This filter validates the following requests:
 *  * POST /connectors - Validates the connector config
 *  * PUT  /connectors/(string: name)/config - Validates the connector config
 *  * PUT  /connector-plugins/(string: name)/config/validate - Validates the connector config
 */
public class NexusConfigValidationFilter implements ContainerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(NexusConfigValidationFilter.class);

    /**
     * Each pattern starts with ^connectors, so these expect the relative path without a leading
     * slash; [^/]+ takes exactly one name segment, and a single trailing slash is optional.
     */
    private static final Pattern CONNECTOR_CREATE_PATTERN = Pattern.compile("^connectors[/]?");
    private static final Pattern CONNECTOR_MODIFY_PATTERN = Pattern.compile("^connectors/[^/]+/config[/]?");
    private static final Pattern CONNECTOR_VALIDATE_PATTERN = Pattern.compile("^connector-plugins/[^/]+/config/validate[/]?");

    public static final String INVALID_NEXUS_URLS_ERROR_MESSAGE = "Invalid value for %s : %s";
    public static final String INVALID_CONFIG_ERROR_MESSAGE = "The property %s contains config references";

    public static final String NEXUS_CONFIG = "nexus.url";

    // POST /connectors - Validate connector config
    // PUT  /connectors/(string: name)/config - Validate connector config
    // PUT  /connector-plugins/(string: name)/config/validate - Validate connector config
    private static final List<FilterUtils.MethodType> ALLOWED_REQUESTS = Arrays.asList(
            new FilterUtils.MethodType("POST", CONNECTOR_CREATE_PATTERN),
            new FilterUtils.MethodType("PUT", CONNECTOR_MODIFY_PATTERN),
            new FilterUtils.MethodType("PUT", CONNECTOR_VALIDATE_PATTERN));

    /**
     * Kept as passed in; an empty set, or one containing the empty string, means no restriction.
     */
    private Set<String> allowedNexusConfig;

    public NexusConfigValidationFilter(Set<String> config) {
        // Fails fast: any entry containing '$' throws IllegalArgumentException, and a null set
        // throws NullPointerException from stream().
        checkForConfigReferences(config);
        this.allowedNexusConfig = config;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        String httpMethod = requestContext.getMethod();
        String path = requestContext.getUriInfo().getPath();
        Optional<FilterUtils.MethodType> methodType = getMethodType(httpMethod, path);
        // Any other method or path, such as GET /connectors, passes untouched.
        if (!methodType.isPresent()) {
            return;
        }
        // Any empty-string entry disables validation even when other URLs are listed; the default
        // setting parses to an empty list, which also lands here.
        if (allowedNexusConfig.isEmpty() || allowedNexusConfig.contains("")) {
            LOG.debug("No restrictions defined for allowed nexus configs, skipping validation");
            return;
        }

        // If the creation body cannot be parsed, the request is already aborted and an empty
        // config comes back, so the check below returns early and the abort stands; for the other
        // two paths a bad body throws a 400 ConnectRestException instead.
        ConnectorContent content = getConnectContentBasedOnMethodType(methodType.get(), requestContext);
        Map<String, Object> configs = content.getConfig();
        if (!configs.containsKey(NEXUS_CONFIG)) {
            LOG.debug("Connector content does not contain {} property, skipping validation.", NEXUS_CONFIG);
            return;
        }

        // String.valueOf turns non-string JSON values into text before the lookup: 42 becomes "42"
        // and an explicit null becomes "null".
        String providedNexusConfig = String.valueOf(configs.get(NEXUS_CONFIG));
        if (allowedNexusConfig.contains(providedNexusConfig)) {
            return;
        }

        String errorMessage = String.format(INVALID_NEXUS_URLS_ERROR_MESSAGE, NEXUS_CONFIG, providedNexusConfig);
        LOG.debug("[{}] : {}", content.getName(), errorMessage);

        // Pattern does not override equals, so this is an identity test that holds only when
        // getPathPattern returns this same constant.
        if (CONNECTOR_VALIDATE_PATTERN.equals(methodType.get().getPathPattern())) {
            ConfigInfos configInfos = createConfigInfosForResponse(NEXUS_CONFIG, providedNexusConfig, errorMessage);
            abortRequestWithConfigInfos(requestContext, errorMessage, configInfos);
        } else {
            abortRequestWithMessage(requestContext, errorMessage);
        }
    }

    /**
     * Returns the first entry, in list order, whose method and path match, or empty when none do.
     */
    private Optional<FilterUtils.MethodType> getMethodType(String httpMethod, String path) {
        return ALLOWED_REQUESTS.stream()
                .filter(method -> method.matchingWithMethodAndPath(httpMethod, path))
                .findFirst();
    }

    private ConnectorContent getConnectContentFromRequest(ContainerRequestContext requestContext) {
        ConnectorContent connectorContent = new ConnectorContent();
        try (InputStream inputStream = requestContext.getEntityStream()) {
            byte[] content = FilterUtils.getByteArrayFromInputStream(inputStream);
            // The entity stream can be read only once, so the drained bytes are put back as a
            // fresh stream for the resource that handles the request.
            requestContext.setEntityStream(new ByteArrayInputStream(content));
            ObjectMapper mapper = new ObjectMapper();
            // Jackson binds name and config through the setters; with its default settings an
            // unknown top-level field also raises an IOException and ends in the catch.
            connectorContent = mapper.readValue(content, ConnectorContent.class);

        } catch (IOException e) {
            String errorMessage = "Reading connector content from the request failed: Invalid Body";
            LOG.error(errorMessage);
            // Aborting does not stop this method: it still returns the empty default content.
            abortRequestWithMessage(requestContext, errorMessage);
        }
        return connectorContent;
    }

    private Map<String, Object> getConfigFromRequest(ContainerRequestContext requestContext) {
        try (InputStream inputStream = requestContext.getEntityStream()) {
            byte[] content = FilterUtils.getByteArrayFromInputStream(inputStream);
            requestContext.setEntityStream(new ByteArrayInputStream(content));
            ObjectMapper mapper = new ObjectMapper();
            TypeReference<Map<String, Object>> tr = new TypeReference<Map<String, Object>>() {
            };

            // Every top-level JSON key becomes a map entry, so nexus.url is looked up directly
            // among them.
            return mapper.readValue(content, tr);

        } catch (IOException e) {
            LOG.error("Connector connect reading failed with invalid body.", e);
            // Unlike the creation path, a parse failure here throws a 400 rather than aborting
            // with a 500.
            throw new ConnectRestException(Response.Status.BAD_REQUEST,
                    "Reading connector content from the request failed: Invalid Body", e);
        }
    }

    private ConnectorContent getConnectContentBasedOnMethodType(FilterUtils.MethodType methodType, ContainerRequestContext requestContext) {
        ConnectorContent content;
        // Creation bodies wrap the settings under a config key next to name; update and validate
        // bodies are the settings map itself.
        if (methodType.getPathPattern().equals(CONNECTOR_CREATE_PATTERN)) {
            content = getConnectContentFromRequest(requestContext);
        } else {
            Map<String, Object> configMap = getConfigFromRequest(requestContext);
            // The name is used only in the debug log and falls back to the empty string when the
            // map has no name key.
            Object connectorName = configMap.getOrDefault("name", "");
            content = new ConnectorContent(configMap, connectorName.toString());
        }
        return content;
    }

    private void abortRequestWithMessage(ContainerRequestContext requestContext, String errorMessage) {
        // Every rejection outside the validate endpoint uses 500, with an ErrorMessage body
        // carrying the same code and the text.
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;

        requestContext.abortWith(Response.status(status)
                .entity(new FilterUtils.ErrorMessage(status.getStatusCode(), errorMessage)).build());
    }

    private void abortRequestWithConfigInfos(ContainerRequestContext requestContext, String errorMessage, ConfigInfos configInfos) {

        // Replies 200, as a validation request normally does, so the caller reads the failure from
        // the ConfigInfos errors and not from the status.
        requestContext.abortWith(Response.status(Response.Status.OK)
                .entity(configInfos).build());
    }

    private ConfigInfos createConfigInfosForResponse(String name, String value, String errorMessage) {

        // One visible value entry for nexus.url, with no recommended values and the message as its
        // single error.
        ConfigValueInfo configValueInfo = new ConfigValueInfo(
                name, value, Collections.emptyList(), Arrays.asList(errorMessage), true);
        // No key definition accompanies the value; only the value and its error are reported.
        ConfigInfo configInfo = new ConfigInfo(null, configValueInfo);

        // Empty connector name, no groups, and an error count of 1 to match the single error
        // entry.
        return new ConfigInfos("", 1, Collections.emptyList(), Arrays.asList(configInfo));
    }

    private void checkForConfigReferences(Set<String> config) {
        Set<String> invalidConfig = config.stream()
                .filter(c -> c.contains("$"))
                .collect(Collectors.toSet());

        if (!invalidConfig.isEmpty()) {
            String errorMessage = String.format(INVALID_CONFIG_ERROR_MESSAGE, ValidationConfig.ALLOWED_NEXUS_REPOSITORY_URLS_CONFIG);
            LOG.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Target for Jackson when creation bodies are bound, and a plain holder built directly for the
     * other paths.
     */
    private static class ConnectorContent {
        private String name;
        private Map<String, Object> config;

        /**
         * An empty name and an immutable empty map, which is what callers see when parsing the
         * creation body fails.
         */
        public ConnectorContent() {
            this.name = "";
            config = Collections.emptyMap();
        }

        public ConnectorContent(Map<String, Object> configMap, String connectorName) {
            this.name = connectorName;
            this.config = configMap;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, Object> getConfig() {
            return config;
        }

        public void setConfig(Map<String, Object> config) {
            this.config = config;
        }
    }
}
