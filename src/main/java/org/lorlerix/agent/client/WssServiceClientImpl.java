/*
 * Serializes a request with Gson, posts it through Spring's RestTemplate over an Apache HTTP
 * client, and parses the body as a JSON object. An answer that has an errorMessage member turns
 * into an exception; otherwise Gson maps the object onto the requested result class. setProxy
 * replaces the HTTP client, and copy rebuilds one from the stored proxy settings.
 */
package org.lorlerix.agent.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.lorlerix.utils.net.WssProxy;

/**
 * Posts requests as JSON to the service URL and reads its JSON answers; an answer with an
 * errorMessage becomes a WssServiceException.
 */
public class WssServiceClientImpl {

    private static final String ERROR_MESSAGE = "errorMessage";

    private final Gson gson = new Gson();
    private final String serviceUrl;
    /**
     * This field is not final because setProxy swaps in a new client, which only the posts made
     * after that call use.
     */
    private CloseableHttpClient httpClient;
    /**
     * It stays null until setProxy is called, and copy reads it to repeat the same proxy setup on
     * the new client.
     */
    private WssProxy proxy;

    public WssServiceClientImpl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
        this.httpClient = HttpClients.createDefault();
    }

    /**
     * Sends the following requests through the proxy, authenticated when a user is given.
     */
    public void setProxy(String host, int port, String user, String password) {
        proxy = new WssProxy(host, port, user, password);
        HttpHost proxyHost = new HttpHost(host, port);
        HttpClientBuilder builder = HttpClients.custom().setRoutePlanner(new DefaultProxyRoutePlanner(proxyHost));
        // With a null user no credentials are attached, so requests go through the proxy without
        // authentication.
        if (user != null) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(user, password));
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }
        httpClient = builder.build();
    }

    /**
     * A new client for the same URL and proxy.
     */
    WssServiceClientImpl copy() {
        WssServiceClientImpl copy = new WssServiceClientImpl(serviceUrl);
        if (proxy != null) {
            copy.setProxy(proxy.getProxyHost(), proxy.getProxyPortInt(), proxy.getProxyUser(), proxy.getProxyPass());
        }
        return copy;
    }

    <R> R post(Object request, Class<R> resultType) throws WssServiceException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        JsonObject answer;
        try {
            // A new RestTemplate is built on each call and wraps whichever httpClient is current
            // at that moment.
            RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
            String response = restTemplate
                    .exchange(serviceUrl, HttpMethod.POST, new HttpEntity<>(gson.toJson(request), headers), String.class)
                    .getBody();
            // String.valueOf turns a null body into the text "null", which parses to a JSON null.
            // getAsJsonObject then throws IllegalStateException, as it also does for an array
            // body, and the catch below reports it like any other failure.
            answer = JsonParser.parseString(String.valueOf(response)).getAsJsonObject();
        } catch (RestClientException | JsonParseException | IllegalStateException e) {
            // HTTP error statuses raised by RestTemplate, unparsable JSON and non-object bodies
            // all become one WssServiceException that names the URL and keeps the cause.
            throw new WssServiceException("Request to " + serviceUrl + " failed: " + e.getMessage(), e);
        }
        if (answer.has(ERROR_MESSAGE)) {
            // This check runs before mapping, so an answer that carries errorMessage never reaches
            // the result class, even when it has other fields too.
            throw new WssServiceException(answer.get(ERROR_MESSAGE).getAsString());
        }
        // Gson matches the object's members to the result class's fields by name, and absent
        // members keep the class's defaults, such as the empty map in CheckVulnerabilitiesResult.
        return gson.fromJson(answer, resultType);
    }
}
