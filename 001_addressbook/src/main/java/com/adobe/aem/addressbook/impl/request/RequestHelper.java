/*
 * Runs HTTP GET requests for the address book and turns the reply body into JSON. getJsonResponse
 * builds the request with the caller's headers, getResponse opens a fresh client from createClient
 * for that one request and checks the status, and getResponseString reads the body. Non-200
 * replies, IO failures and unparsable bodies all surface as AddressBookException with a status
 * code.
 */
package com.adobe.aem.addressbook.impl.request;

import com.adobe.aem.addressbook.AddressBookException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = RequestHelper.class)
public class RequestHelper {
    private static final Logger log = LoggerFactory.getLogger(RequestHelper.class);
    /**
     * Milliseconds, as HttpClient's RequestConfig expects, so 15000 is 15 seconds.
     */
    private static final int DEFAULT_HTTP_TIMEOUT = 15000;

    private final int timeout;

    /**
     * The no-argument constructor is the one OSGi uses to create the component, giving it the
     * default timeout.
     */
    public RequestHelper() {
        this(DEFAULT_HTTP_TIMEOUT);
    }

    public RequestHelper(int timeout) {
        this.timeout = timeout;
    }


    /**
     * The same timeout bounds connecting, leasing a pooled connection and waiting for socket data;
     * the method is protected so a subclass can supply a different client.
     */
    protected CloseableHttpClient createClient() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();

        return HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    @Nonnull
    public Optional<JsonNode> getJsonResponse(URI uriToRequest, Map<String, String> headers) throws AddressBookException {
        final HttpGet httpGet = new HttpGet(uriToRequest);
        headers.forEach(httpGet::addHeader);
        ObjectMapper mapper = new ObjectMapper();
        final Optional<String> responseString = getResponse(httpGet);
        if (responseString.isPresent()) {
            try {
                // ofNullable keeps a null tree from readTree as an empty Optional instead of
                // throwing.
                return Optional.ofNullable(mapper.readTree(responseString.get()));
            } catch (JsonProcessingException e) {
                // A body that is not valid JSON is reported with status 400 and the request URI,
                // with the parser error as cause.
                throw new AddressBookException(HttpStatus.SC_BAD_REQUEST,
                        "Unexpected exception reading response as JSON " + httpGet.getURI(), e);
            }
        }
        return Optional.empty();
    }

    protected Optional<String> getResponse(HttpGet httpGet) throws AddressBookException {
        log.debug("Submitting GET request to URL '{}'", httpGet.getURI());

        final Optional<String> responseString;
        // The client is closed after every request, so connections are not reused between calls.
        try (CloseableHttpClient httpClient = createClient()) {
            // Only header names are logged so credentials don't end up in the log
            log.debug("Sending headers: {}", Arrays.stream(httpGet.getAllHeaders())
                    .map(header -> header.getName()).collect(Collectors.toList()));

            try (final CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int httpStatusCode = response.getStatusLine().getStatusCode();
                log.debug("Received {} status code from URL {}", httpStatusCode, httpGet.getURI());
                // Only exactly 200 passes; 201 or 204 are treated as errors like 404 or 500.
                if (httpStatusCode != HttpStatus.SC_OK) {
                    log.warn("Unexpected response: {}:{}", response.getStatusLine().getStatusCode(),
                            response.getStatusLine().getReasonPhrase());
                    // The error body is read only for debug logging; the exception below is thrown
                    // either way.
                    if (log.isDebugEnabled()) {
                        log.debug("Recieved headers: {}\nRecieved body: {}", Arrays.stream(response.getAllHeaders()).collect(Collectors.toList()),
                                IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8.name()));
                    }
                    // The exception carries the upstream status, so a 404 from the server reaches
                    // the caller as 404.
                    throw new AddressBookException(httpStatusCode,
                            String.format("Received %s HTTP Status Code from URL: %s",
                                    httpStatusCode, httpGet.getURI()));
                }

                // The body has to be read here, before the inner try closes the response and its
                // stream.
                responseString = getResponseString(response);
            }
        } catch (IOException ex) {
            // Connect failures, timeouts and errors while reading the body are all reported as 500
            // with the request URI.
            throw new AddressBookException(HttpStatus.SC_INTERNAL_SERVER_ERROR,
                    "Unexpected IO exception while handling HTTP request to "  + httpGet.getURI(), ex);
        }
        return responseString;
    }

    private Optional<String> getResponseString(CloseableHttpResponse response) throws IOException {
        final InputStream content = response.getEntity().getContent();
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return Optional.ofNullable(IOUtils.toString(content, StandardCharsets.UTF_8.name()));
    }
}
