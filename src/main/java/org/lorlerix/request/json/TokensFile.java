/*
 * Maps a JSON document holding a "support-token" string and a "projects" object of name-to-token
 * pairs, using Jackson property names for both keys.
 */
package org.lorlerix.request.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class TokensFile {

    @JsonProperty("support-token")
    private String supportToken = null;

    @JsonProperty("projects")
    private Map<String,String> projects = new HashMap<>();

    public String getSupportToken() {
        return supportToken;
    }

    public void setSupportToken(String supportToken) {
        this.supportToken = supportToken;
    }

    public Map<String, String> getProjects() {
        return projects;
    }

    public void setProjects(Map<String, String> projects) {
        this.projects = projects;
    }

    /**
     * Adding a name that is already present replaces its token; this throws if setProjects was
     * given null.
     */
    public void addProject(String name, String token) {
        projects.put(name, token);
    }
}
