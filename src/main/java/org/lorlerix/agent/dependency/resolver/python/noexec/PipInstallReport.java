package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the report pip wrote with {@code --report}: the artifacts of the
 * resolution with their name, version and requirements, and the environment
 * pip evaluated markers against.
 */
final class PipInstallReport {

	private final List<Item> items;

	private final Map<String, String> environment;

	private PipInstallReport(List<Item> items, Map<String, String> environment) {
		this.items = items;
		this.environment = environment;
	}

	/**
	 * Malformed JSON throws from the JSONObject constructor. A missing "install" array yields no
	 * items.
	 */
	static PipInstallReport parse(String json) {
		JSONObject root = new JSONObject(json);
		List<Item> items = new ArrayList<Item>();
		JSONArray install = root.optJSONArray("install");
		if (install != null) {
			for (int i = 0; i < install.length(); i++) {
				JSONObject entry = install.getJSONObject(i);
				JSONObject metadata = entry.optJSONObject("metadata");
				// Entries without metadata carry no name or version and are skipped.
				if (metadata == null) {
					continue;
				}
				Set<String> extras = new LinkedHashSet<String>();
				JSONArray requestedExtras = entry.optJSONArray("requested_extras");
				if (requestedExtras != null) {
					for (int j = 0; j < requestedExtras.length(); j++) {
						extras.add(requestedExtras.getString(j));
					}
				}
				List<String> requires = new ArrayList<String>();
				JSONArray requiresDist = metadata.optJSONArray("requires_dist");
				if (requiresDist != null) {
					for (int j = 0; j < requiresDist.length(); j++) {
						requires.add(requiresDist.getString(j));
					}
				}
				String url = null;
				String sha256 = null;
				JSONObject downloadInfo = entry.optJSONObject("download_info");
				if (downloadInfo != null) {
					// The null default keeps url and sha256 null when absent, rather than "".
					url = downloadInfo.optString("url", null);
					JSONObject archiveInfo = downloadInfo.optJSONObject("archive_info");
					if (archiveInfo != null) {
						JSONObject hashes = archiveInfo.optJSONObject("hashes");
						// Only the sha256 hash is kept; other algorithms are ignored.
						sha256 = hashes == null ? null : hashes.optString("sha256", null);
					}
				}
				// optString returns "" when name or version is absent.
				items.add(new Item(metadata.optString("name"), metadata.optString("version"),
						entry.optBoolean("requested", false), extras, requires, url, sha256));
			}
		}

		Map<String, String> environment = new HashMap<String, String>();
		JSONObject env = root.optJSONObject("environment");
		if (env != null) {
			for (String key : env.keySet()) {
				// Every value is stored in its string form.
				environment.put(key, env.optString(key));
			}
		}
		return new PipInstallReport(items, environment);
	}

	/**
	 * Read-only view over the parsed list.
	 */
	List<Item> getItems() {
		return Collections.unmodifiableList(items);
	}

	/** The figures pip evaluated markers against. */
	Map<String, String> getEnvironment() {
		return Collections.unmodifiableMap(environment);
	}

	/** One artifact of the resolution. Versions are raw, not PEP 440 normalised. */
	static final class Item {

		/** Raw name as pip reported it. */
		final String name;

		/** Raw version as pip reported it. */
		final String version;

		/** {@code true} for the requested set, {@code false} for transitives. */
		final boolean requested;

		/** The extras the requesting specifier selected, e.g. {@code socks} for {@code requests[socks]}. */
		final Set<String> requestedExtras;

		/** Requirements exactly as the metadata reported them, markers included. */
		final List<String> requiresDist;

		/** The download URL pip recorded, if any. */
		final String url;

		/** The sha256 archive hash pip recorded for the download. */
		final String sha256;

		Item(String name, String version, boolean requested, Set<String> requestedExtras,
				List<String> requiresDist, String url, String sha256) {
			this.name = name;
			this.version = version;
			this.requested = requested;
			this.requestedExtras = requestedExtras;
			this.requiresDist = requiresDist;
			this.url = url;
			this.sha256 = sha256;
		}
	}
}
