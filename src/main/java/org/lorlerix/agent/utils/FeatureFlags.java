/*
 * Asks a remote service for an organization's capability flags and turns selected entries into
 * booleans. Each public static check builds an instance from a service URL, token and user key.
 * The constructor rewrites the URL's trailing "/agent" into the API path. The instance then posts
 * a JSON request naming the capabilities request type and returns the response's "capabilities"
 * object, or null. isUploadScaClientLogs first consults a supplied flag map, isPipLegacyResolution
 * caches answers in a shared concurrent map, and isApplyConstraints queries on every call; missing
 * credentials or capabilities give false.
 */
package org.lorlerix.agent.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.lorlerix.agent.api.dispatch.AppFlags;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.RequestConfiguration;

public class FeatureFlags {

    private static final String AGENT_REGEX = "/agent$";
    private static final String API_v1_4 = "/api/v1.4";
    private static final String GET_ORGANIZATION_CAPABILITIES = "getOrganizationCapabilities";
    private static final String IS_UPLOAD_SCA_CLIENT_LOGS = "isUploadScaClientLogs";
    private static final String IS_APPLY_CONSTRAINTS = "isApplyConstraints";
    private static final String IS_PIP_LEGACY_RESOLUTION = "scaPipLegacyResolution";
    /**
     * Used as both connect and read timeout, fifteen seconds, and only by the pip check.
     */
    private static final int CAPABILITY_TIMEOUT_MS = 15000;
    private static final String CAPABILITIES = "capabilities";

    private final String orgToken;
    private final String userKey;
    /**
     * Derived once in the constructor; every capabilities request posts to this URL.
     */
    private final String serviceUrl;

    /**
     * wssUrl must not be null, since getServiceUrl calls replaceAll on it.
     */
    public FeatureFlags(String wssUrl, String orgToken, String userKey) {
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.serviceUrl = getServiceUrl(wssUrl);
    }

    /**
     * Uses a RestTemplate with default settings, so no timeouts are set here, unlike the pip
     * check.
     */
    private JSONObject getOrganizationCapabilities() {
        return getOrganizationCapabilities(new RestTemplate());
    }

    /**
     * Returns null when the body is empty or lacks "capabilities"; HTTP errors from RestTemplate
     * and malformed JSON from JSONObject propagate as exceptions to the caller.
     */
    private JSONObject getOrganizationCapabilities(RestTemplate restTemplate) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String requestJson = getRequestJson(GET_ORGANIZATION_CAPABILITIES);
        HttpEntity<String> httpEntity = new HttpEntity<>(requestJson, headers);

        ResponseEntity<String> response = restTemplate.exchange(serviceUrl, HttpMethod.POST, httpEntity, String.class);

        String responseJson = response.getBody();
        if (responseJson != null) {
            JSONObject jsonObject = new JSONObject(responseJson);
            if (jsonObject.has(CAPABILITIES)) {
                return jsonObject.getJSONObject(CAPABILITIES);
            }
        }
        return null;
    }

    /**
     * Produces a body such as
     * {"requestType":"getOrganizationCapabilities","orgToken":...,"userKey":...} from the
     * instance's credentials.
     */
    private String getRequestJson(String requestType) {
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("requestType", requestType);
        bodyJson.put("orgToken", this.orgToken);
        bodyJson.put("userKey", this.userKey);
        return bodyJson.toString();
    }

    private static String getServiceUrl(String wssUrl) {
        return wssUrl.replaceAll(AGENT_REGEX, API_v1_4);
    }


    /**
     * A non-null map entry wins without any network call and must be a Boolean or the cast fails;
     * otherwise credentials come from the configuration's request section, and request failures
     * are not caught here.
     */
    public static boolean isUploadScaClientLogs(Map<AppFlags, Object> orgFlags, FSAConfigurationManager fsaConfiguration){
        Object uploadScaLogs = orgFlags.get(AppFlags.UPLOAD_SCA_LOGS);
        if (uploadScaLogs != null) {
            return (Boolean)uploadScaLogs;
        }

        String wssUrl = ConfigUtils.getWssUrl(fsaConfiguration);
        RequestConfiguration requestConfig = fsaConfiguration.getRequest();
        String orgToken = requestConfig.getApiToken();
        String userKey = requestConfig.getUserKey();

        // Both credentials must be non-blank, or no request is made and the answer is false.
        if (StringUtils.isNotBlank(orgToken) && StringUtils.isNotBlank(userKey)) {
            FeatureFlags featureFlags = new FeatureFlags(wssUrl, orgToken, userKey);
            JSONObject capabilities = featureFlags.getOrganizationCapabilities();
            if (capabilities != null) {
                // An absent entry reads as false, as the optString default used for pip does.
                String isUploadScaClientLogs = capabilities.optString(IS_UPLOAD_SCA_CLIENT_LOGS, "false");
                // parseBoolean ignores case, so only "true" in any case yields true; any other
                // text yields false.
                return Boolean.parseBoolean(isUploadScaClientLogs);
            }
        }
        return false;
    }

    /**
     * Checks whether the organization has PIP legacy resolution enabled.
     * The answer is cached per service URL and organization token.
     */
    public static boolean isPipLegacyResolution(String wssUrl, String orgToken, String userKey) {
        // The key joins URL and token with "|" and leaves out the user key, so calls differing
        // only in user key share one cached answer.
        String key = wssUrl + "|" + orgToken;
        Boolean known = PIP_LEGACY_RESOLUTION.get(key);
        // Null means not yet asked; false answers are stored too, so a failed fetch is not retried
        // for the same key.
        if (known != null) return known;

        boolean answer = fetchPipLegacyResolution(wssUrl, orgToken, userKey);
        PIP_LEGACY_RESOLUTION.put(key, answer);
        return answer;
    }

    /**
     * Static and shared by every caller for the class's lifetime; the shown code only adds
     * entries, never removes them.
     */
    private static final Map<String, Boolean> PIP_LEGACY_RESOLUTION = new ConcurrentHashMap<>();

    private static boolean fetchPipLegacyResolution(String wssUrl, String orgToken, String userKey) {
        if (StringUtils.isNotBlank(orgToken) && StringUtils.isNotBlank(userKey)) {
            // A blank URL falls back to a fixed default agent URL, which the constructor then
            // rewrites.
            String resolvedUrl = StringUtils.isNotBlank(wssUrl) ? wssUrl : "https://saas.whitesourcesoftware.com/agent";
            try {
                SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
                factory.setConnectTimeout(CAPABILITY_TIMEOUT_MS);
                factory.setReadTimeout(CAPABILITY_TIMEOUT_MS);
                JSONObject capabilities =
                                new FeatureFlags(resolvedUrl, orgToken, userKey).getOrganizationCapabilities(new RestTemplate(factory));
                // Either a missing capabilities object or a missing entry gives false.
                return capabilities != null && Boolean.parseBoolean(capabilities.optString(IS_PIP_LEGACY_RESOLUTION, "false"));
            } catch (Exception e) {
                // Any failure, such as a timeout, HTTP error or malformed JSON, yields false,
                // which the caller then caches.
                return false;
            }
        }
        return false;
    }

    /**
     * Queried anew on each call, with no cache and default RestTemplate timeouts.
     */
    public static boolean isApplyConstraints(String wssUrl, String orgToken, String userKey) {
        if (StringUtils.isNotBlank(orgToken) && StringUtils.isNotBlank(userKey)) {
            String resolvedUrl = StringUtils.isNotBlank(wssUrl) ? wssUrl : "https://saas.whitesourcesoftware.com/agent";
            try {
                FeatureFlags featureFlags = new FeatureFlags(resolvedUrl, orgToken, userKey);
                JSONObject capabilities = featureFlags.getOrganizationCapabilities();
                if (capabilities == null) return false;
                // getString throws when the entry is absent, and the catch below turns that into
                // false.
                return Boolean.parseBoolean(capabilities.getString(IS_APPLY_CONSTRAINTS));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

}
