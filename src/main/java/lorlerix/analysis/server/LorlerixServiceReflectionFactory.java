/*
 * Supplies a separate LorlerixService for each batch call, copied from the service given at
 * construction, and create relies on that service's own cloneLorlerixService. cloneService instead
 * reads private fields through reflection to rebuild a service with the same agent names, versions
 * and service URL. It then tries to copy the HTTP client's proxy host, port and first stored
 * credentials onto the new service.
 */
package lorlerix.analysis.server;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.lorlerix.agent.api.dispatch.RequestFactory;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceClientImpl;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class LorlerixServiceReflectionFactory implements LorlerixServiceFactory
{

    LorlerixService service;

    public LorlerixServiceReflectionFactory(LorlerixService service)
    {
        this.service = service;
    }

    /**
     * Reads a field declared on the object's runtime class itself, not an inherited one. The cast
     * is unchecked, so a wrong type shows up as a ClassCastException at the caller's assignment.
     */
    private <T, W> T getField(W o, String name) throws NoSuchFieldException, IllegalAccessException
    {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(o);
    }

    @Override
    public LorlerixService create()
    {
        return service.cloneLorlerixService();
    }

    private LorlerixService cloneService(LorlerixService service)
    {
        try
        {
            RequestFactory requestFactory = service.getRequestFactory();
            WssServiceClientImpl client = service.getClient();

            String agent = getField(requestFactory, "agent");
            String agentVersion = getField(requestFactory, "agentVersion");
            String pluginVersion = getField(requestFactory, "pluginVersion");
            String serviceUrl = getField(client, "serviceUrl");
            CloseableHttpClient httpClient = getField(client, "httpClient");
            LorlerixService lorlerixService = new LorlerixService(agent, agentVersion, pluginVersion, serviceUrl);
            // Proxy copying is best effort: a missing field, or a null proxy that makes
            // getHostName throw, only logs and returns the service without a proxy.
            try
            {
                DefaultProxyRoutePlanner routePlanner = getField(httpClient, "routePlanner");
                BasicCredentialsProvider credentialsProvider = getField(httpClient, "credentialsProvider");
                HttpHost proxy = getField(routePlanner, "proxy");
                ConcurrentHashMap<AuthScope, UsernamePasswordCredentials> credMap = getField(credentialsProvider, "credMap");
                String hostName = proxy.getHostName();
                int port = proxy.getPort();
                String userName = null;
                String password = null;
                if (!credMap.isEmpty())
                {
                    // Only the first credential entry is used, and ConcurrentHashMap gives no
                    // defined order. With no entries, the proxy is set with a null user name and
                    // password.
                    Map.Entry<AuthScope, UsernamePasswordCredentials> cred = credMap.entrySet().stream().findFirst().get();
                    userName = cred.getValue().getUserName();
                    password = cred.getValue().getPassword();
                }
                lorlerixService.getClient().setProxy(hostName, port, userName, password);
            }
            catch (Exception e)
            {
                LoggerQueueSingleton.getInstance().log("checkVulnerabilitiesResult  " + "no proxy");
            }
            return lorlerixService;
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            throw new RuntimeException("Couldn't clone WhitesouceService", e);
        }
    }

}
