/*
 * Sends JSON POST requests to the Mend API endpoint derived from an agent service URL. post adds
 * the request type and credentials to the caller's JSON, then builds a fresh Apache HTTP client
 * for that one call through createHttpClient and closes it afterwards. createHttpClient applies a
 * single timeout and adds the optional proxy, and proxyCredentials picks domain (NT) or plain
 * credentials for it.
 */
package org.lorlerix.request;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.lorlerix.utils.net.WssProxy;

/**
 * HTTP client for the Mend API. Creates its own HTTP client for every request,
 * with the supplied timeout and the optional proxy.
 */
class MendApiClient {

    private static final String AGENT_PATH = "/agent/?$";
    private static final char DOMAIN_SEPARATOR = '/';
    private static final char WINDOWS_DOMAIN_SEPARATOR = '\\';

    private final String apiUrl;
    private final String orgToken;
    private final String userKey;
    private final WssProxy wssProxy;
    private final int timeoutMillis;

    MendApiClient(String wssUrl, String orgToken, String userKey, WssProxy wssProxy, int timeoutMillis) {
        apiUrl = wssUrl.replaceFirst(AGENT_PATH, "/api/v1.4");
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.wssProxy = wssProxy;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * The passed object is changed in place, and any earlier values under requestType, orgToken or
     * userKey are overwritten. An empty body gives null. A non-JSON body makes the JSONObject
     * constructor throw, and RestTemplate's default error handler throws on 4xx and 5xx statuses.
     */
    JSONObject post(String requestType, JSONObject request) {
        request.put("requestType", requestType);
        request.put("orgToken", orgToken);
        request.put("userKey", userKey);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        CloseableHttpClient httpClient = createHttpClient();
        try {
            RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
            String response = restTemplate
                    .exchange(apiUrl, HttpMethod.POST, new HttpEntity<>(request.toString(), headers), String.class)
                    .getBody();
            return response == null ? null : new JSONObject(response);
        } finally {
            // Runs even when the exchange throws, so the per-call client and its connections never
            // outlive the request.
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    private CloseableHttpClient createHttpClient() {
        // One value bounds connecting, leasing a pooled connection and waiting for data, so each
        // phase is capped separately.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeoutMillis)
                .setConnectionRequestTimeout(timeoutMillis)
                .setSocketTimeout(timeoutMillis)
                .build();

        // Retries are disabled so that a failed request costs at most one round of timeouts.
        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(timeoutMillis).build())
                .disableAutomaticRetries();

        // Credentials are added only for a non-blank user and are scoped to this proxy's host and
        // port. A missing password is sent as an empty string.
        if (wssProxy != null && wssProxy.getProxy() != null) {
            HttpHost proxy = new HttpHost(wssProxy.getProxyHost(), wssProxy.getProxyPortInt());
            builder.setProxy(proxy);
            if (StringUtils.isNotBlank(wssProxy.getProxyUser())) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxy),
                        proxyCredentials(wssProxy.getProxyUser(), StringUtils.defaultString(wssProxy.getProxyPass())));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        return builder.build();
    }

    private static Credentials proxyCredentials(String user, String password) {
        // CORP\alice and CORP/alice both become NTCredentials with user alice, domain CORP and no
        // workstation. Only the first separator splits, so A/B/c gives domain A and user B/c. A
        // name without a separator is sent as a plain username and password.
        String domainUser = user.replace(WINDOWS_DOMAIN_SEPARATOR, DOMAIN_SEPARATOR);
        int separator = domainUser.indexOf(DOMAIN_SEPARATOR);
        if (separator >= 0) {
            return new NTCredentials(
                    domainUser.substring(separator + 1),
                    password,
                    null,
                    domainUser.substring(0, separator));
        }
        return new UsernamePasswordCredentials(user, password);
    }
}
