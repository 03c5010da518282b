/*
 * Turns pip-style environment variables, pip configuration and a .netrc file into one set of
 * connection rules, then applies them per request. The static factory from picks the first
 * non-blank proxy URL, collects NO_PROXY and trusted-host entries in lower case, loads an optional
 * CA bundle into a socket factory and parses the netrc file. For each URL, open then uses these to
 * choose between proxy and direct, to add a proxy Basic header for plain http, and to swap the TLS
 * socket factory per host. The proxy header value is set after construction, so instances come
 * from from or DIRECT.
 */
package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The handful of knobs that decide how network traffic is opened: the proxy
 * that {@code HTTPS_PROXY} / {@code pip.proxy} point to (honouring
 * {@code NO_PROXY}), the TLS verification that {@code PIP_CERT} /
 * {@code PIP_TRUSTED_HOST} widen, and the credentials that configured hosts
 * carry in {@code .netrc}.
 */
final class NetworkSettings {

	private static final Logger logger = LoggerFactory.getLogger(NetworkSettings.class);

	/** No proxy, default trust, no credentials. */
	static final NetworkSettings DIRECT = new NetworkSettings(null, Collections.<String>emptyList(), null,
			Collections.<String>emptySet(), Collections.<String, String[]>emptyMap());

	/**
	 * Null means every request connects directly; built by proxyOf from the winning proxy URL.
	 */
	private final Proxy proxy;

	/**
	 * Lower-cased NO_PROXY and no_proxy entries in the order read; duplicates are harmless because
	 * bypassesProxy stops at the first match.
	 */
	private final List<String> noProxyHosts;

	/**
	 * Null when no bundle is configured or it fails to load, in which case HTTPS connections keep
	 * their default socket factory.
	 */
	private final SSLSocketFactory certTrust;

	/**
	 * Lower-cased entries, either bare hosts or host:port, for which open accepts any certificate
	 * and hostname.
	 */
	private final Set<String> trustedHosts;

	/** host -> [login, password], keys lower-case, {@code ""} for the default entry. */
	private final Map<String, String[]> netrc;

	/**
	 * Assigned once by from after the constructor, so DIRECT keeps it null and never sends a
	 * Proxy-Authorization header.
	 */
	private String proxyAuthorization;

	private NetworkSettings(Proxy proxy, List<String> noProxyHosts,
			SSLSocketFactory certTrust, Set<String> trustedHosts,
			Map<String, String[]> netrc) {
		this.proxy = proxy;
		this.noProxyHosts = noProxyHosts;
		this.certTrust = certTrust;
		this.trustedHosts = trustedHosts;
		this.netrc = netrc;
	}

	/**
	 * Builds the settings from the resolved {@code pip.*} options and the
	 * environment variables that drive pip itself.
	 *
	 * @param env the environment variables
	 * @param pipConfig the pip configuration
	 * @param trustedHostsResolved the trusted hosts resolved from the pip.* keys
	 */
	static NetworkSettings from(Map<String, String> env, Map<String, String> pipConfig,
			Collection<String> trustedHostsResolved) {
		// Precedence is PIP_PROXY, then the install. or global. proxy key, then the HTTPS, ALL and
		// HTTP variables, upper-case before lower-case at each level; first skips blank values.
		String proxyUrl = first(env.get("PIP_PROXY"), config(pipConfig, "proxy"),
				env.get("HTTPS_PROXY"), env.get("https_proxy"),
				env.get("ALL_PROXY"), env.get("all_proxy"),
				env.get("HTTP_PROXY"), env.get("http_proxy"));

		List<String> noProxy = new ArrayList<String>();
		// Both spellings are read and merged, so a host listed in either is bypassed; splitting on
		// commas or whitespace turns "a.com, .b.org" into a.com and .b.org.
		for (String value : new String[]{env.get("NO_PROXY"), env.get("no_proxy")}) {
			if (value != null) {
				for (String host : value.split("[,\\s]+")) {
					if (!host.isEmpty()) {
						noProxy.add(host.toLowerCase(Locale.ROOT));
					}
				}
			}
		}

		// The LinkedHashSet drops duplicates across the resolved hosts, PIP_TRUSTED_HOST and
		// trusted-host while keeping first-seen order.
		Set<String> trusted = new LinkedHashSet<String>();
		for (String host : trustedHostsResolved) {
			trusted.add(host.toLowerCase(Locale.ROOT));
		}
		// pip's PIP_TRUSTED_HOST and trusted-host are space-separated.
		for (String value : new String[]{env.get("PIP_TRUSTED_HOST"), config(pipConfig, "trusted-host")}) {
			if (value != null) {
				for (String host : value.split("\\s+")) {
					if (!host.isEmpty()) {
						trusted.add(host.toLowerCase(Locale.ROOT));
					}
				}
			}
		}

		// Same first-non-blank rule as the proxy: pip's own cert setting wins over
		// REQUESTS_CA_BUNDLE and SSL_CERT_FILE.
		String caBundle = first(env.get("PIP_CERT"), config(pipConfig, "cert"),
				env.get("REQUESTS_CA_BUNDLE"), env.get("SSL_CERT_FILE"));

		// When NETRC is unset or blank, falls back to .netrc in the user's home directory; a
		// missing file yields an empty map.
		String netrcPath = first(env.get("NETRC"), System.getProperty("user.home") + File.separator + ".netrc");

		NetworkSettings settings = new NetworkSettings(proxyOf(proxyUrl), noProxy,
				trustWith(caBundle), trusted, readNetrc(netrcPath));
		settings.proxyAuthorization = proxyAuthorization(proxyUrl);
		return settings;
	}

	/** {@code true} when the proxy URL carries basic-auth credentials. */
	boolean proxyHasCredentials() {
		return proxyAuthorization != null;
	}

	/** {@code Basic ...} header value for credentials embedded in the proxy URL, else {@code null}. */
	private static String proxyAuthorization(String proxyUrl) {
		if (proxyUrl == null) {
			return null;
		}
		try {
			URI uri = new URI(proxyUrl.contains("://") ? proxyUrl.trim() : "http://" + proxyUrl.trim());
			String userInfo = uri.getUserInfo();
			if (userInfo == null) {
				return null;
			}
			return "Basic " + Base64.getEncoder()
					.encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	/** Opens a connection applying proxy, TLS and {@code NO_PROXY} rules. */
	HttpURLConnection open(URL url) throws IOException {
		// Lower-cased so lookups match the lower-cased no-proxy and trusted-host collections.
		String host = url.getHost().toLowerCase(Locale.ROOT);

		boolean useProxy = proxy != null && !bypassesProxy(host);
		HttpURLConnection connection = (HttpURLConnection) (useProxy
				? url.openConnection(proxy) : url.openConnection());

		// Credentials embedded in the proxy URL are sent as a Basic header on
		// plain http requests going through the proxy.
		if (useProxy && proxyAuthorization != null && "http".equalsIgnoreCase(url.getProtocol())) {
			connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
		}

		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) connection;
			int port = url.getPort();
			boolean trustedHost = trustedHosts.contains(host)
					|| (port > 0 && trustedHosts.contains(host + ":" + port));
			if (trustedHost) {
				// Trusted hosts take precedence over the CA bundle: any certificate chain and any
				// hostname are accepted.
				https.setSSLSocketFactory(TRUST_ALL);
				https.setHostnameVerifier(ANY_HOST);
			} else if (certTrust != null) {
				https.setSSLSocketFactory(certTrust);
			}
		}
		return connection;
	}

	/** Credentials configured for the host, if any. */
	String[] netrcCredentials(String host) {
		// Lower-cases the key to match readNetrc and returns null when no entry exists; the
		// default entry stored under "" is not consulted here.
		return netrc.get(host.toLowerCase(Locale.ROOT));
	}

	/**
	 * True for loopback names and for any NO_PROXY rule that is "*", equals the host, or is a
	 * domain suffix. Rule example.com or .example.com matches api.example.com, but neither matches
	 * badexample.com, because the suffix always begins with a dot.
	 */
	private boolean bypassesProxy(String host) {
		if ("localhost".equals(host) || host.startsWith("127.") || "::1".equals(host) || "[::1]".equals(host)) {
			return true;
		}
		for (String rule : noProxyHosts) {
			String suffix = rule.startsWith(".") ? rule : "." + rule;
			if ("*".equals(rule) || host.equals(rule) || host.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	private static Proxy proxyOf(String url) {
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		try {
			URI uri = new URI(url.contains("://") ? url.trim() : "http://" + url.trim());
			// Without an explicit port, 80 is used for every scheme, socks URLs included.
			int port = uri.getPort() > 0 ? uri.getPort() : 80;
			// Any scheme starting with socks selects SOCKS; everything else, https included,
			// becomes an HTTP proxy.
			Proxy.Type type = uri.getScheme() != null && uri.getScheme().startsWith("socks")
					? Proxy.Type.SOCKS : Proxy.Type.HTTP;
			// createUnresolved keeps the proxy host as a name instead of resolving it while the
			// settings are built.
			return new Proxy(type, InetSocketAddress.createUnresolved(uri.getHost(), port));
		} catch (Exception e) {
			logger.warn("Ignoring unparseable proxy setting for python index access");
			return null;
		}
	}

	/** The JVM defaults widened by the given bundle, or {@code null} when it cannot be read. */
	private static SSLSocketFactory trustWith(String caBundle) {
		// A path that is not a regular file returns null quietly, without the warning logged for
		// bundles that fail to load.
		if (caBundle == null || !new File(caBundle).isFile()) {
			return null;
		}
		try (InputStream in = Files.newInputStream(new File(caBundle).toPath())) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) creates an empty keystore so it holds only the bundle's
			// certificates.
			store.load(null, null);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			int i = 0;
			for (Certificate cert : factory.generateCertificates(in)) {
				// Every certificate in the bundle gets a distinct alias: pip-ca-0, pip-ca-1 and so
				// on.
				store.setCertificateEntry("pip-ca-" + i++, cert);
			}
			X509TrustManager extra = trustManager(store);
			// A null keystore makes the factory fall back to the JVM's default trust store.
			X509TrustManager jvm = trustManager(null);

			X509TrustManager combined = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					jvm.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// The JVM roots are tried first and the bundle only when they reject the
					// chain, so the bundle adds trust without replacing system roots; if both
					// reject, the bundle's exception propagates.
					try {
						jvm.checkServerTrusted(chain, authType);
					} catch (CertificateException e) {
						extra.checkServerTrusted(chain, authType);
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return jvm.getAcceptedIssuers();
				}
			};

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {combined}, null);
			return context.getSocketFactory();
		} catch (Exception e) {
			logger.warn("Could not load the CA bundle configured for pip: {}", e.getMessage());
			return null;
		}
	}

	private static X509TrustManager trustManager(KeyStore store) throws Exception {
		// Returns the first X509TrustManager the platform's default algorithm produces for the
		// given store, throwing when none exists.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new IllegalStateException("no X509TrustManager");
	}

	private static final HostnameVerifier ANY_HOST = (hostname, session) -> true;

	/**
	 * Built once at class initialisation; a failure in trustAll makes initialising the class fail.
	 */
	private static final SSLSocketFactory TRUST_ALL = trustAll();

	private static SSLSocketFactory trustAll() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {new X509TrustManager() {
				@Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
				@Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				@Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}}, null);
			return context.getSocketFactory();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads machine entries; unreadable or malformed files simply yield fewer credentials. */
	static Map<String, String[]> readNetrc(String path) {
		Map<String, String[]> result = new HashMap<String, String[]>();
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile()) {
			return result;
		}
		try {
			String content = new String(Files.readAllBytes(file.toPath()),
					StandardCharsets.UTF_8);
			// Splitting on any whitespace means an entry may span lines or share one line with
			// others.
			String[] tokens = content.trim().split("\\s+");
			String machine = null;
			String login = null;
			String password = null;
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i];
				// A new machine or default keyword flushes the previous entry, which is stored
				// only if it had a login, with a missing password stored as "". For example,
				// "machine Pypi.Org login u password p default login a" yields pypi.org -> [u, p]
				// and "" -> [a, ""].
				if ("machine".equals(token) || "default".equals(token)) {
					if (machine != null && login != null) {
						result.put(machine, new String[] {login, password == null ? "" : password});
					}
					// A machine keyword as the last token leaves machine null, so nothing further
					// is stored.
					machine = "default".equals(token) ? "" : (i + 1 < tokens.length
							? tokens[++i].toLowerCase(Locale.ROOT) : null);
					login = null;
					password = null;
				} else if ("login".equals(token) && i + 1 < tokens.length) {
					login = tokens[++i];
				} else if ("password".equals(token) && i + 1 < tokens.length) {
					password = tokens[++i];
				}
			}
			// Flushes the final entry, which no later keyword triggered.
			if (machine != null && login != null) {
				result.put(machine, new String[] {login, password == null ? "" : password});
			}
		} catch (IOException e) {
			// An unreadable file returns the map empty, since reading fails before any entry is
			// parsed.
			logger.debug("Could not read {}", path);
		}
		return result;
	}

	/**
	 * An install.<suffix> value wins over global.<suffix>; null when neither key is present.
	 */
	private static String config(Map<String, String> pipConfig, String suffix) {
		String value = pipConfig.get("install." + suffix);
		return value != null ? value : pipConfig.get("global." + suffix);
	}

	/**
	 * Returns the first argument that is non-null and not blank, trimmed, or null when there is
	 * none.
	 */
	private static String first(String... values) {
		for (String value : values) {
			if (value != null && !value.trim().isEmpty()) {
				return value.trim();
			}
		}
		return null;
	}
}
