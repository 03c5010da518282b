package org.lorlerix.agent.dependency.resolver.swift.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * A Package.resolved file: its pins are under "object" in version 1, at the top in versions 2 and 3.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SwiftResolved {

    private List<SwiftResolvedPin> pins = new ArrayList<>();

    public List<SwiftResolvedPin> getPins() {
        return pins;
    }

    public void setPins(List<SwiftResolvedPin> pins) {
        // A null list, as from "pins": null, becomes empty, so getPins never gives null.
        this.pins = pins == null ? new ArrayList<>() : pins;
    }

    /**
     * The "object" of version 1, which holds the pins.
     */
    @JsonSetter("object")
    void setObject(SwiftResolved object) {
        // Copies the pins nested under "object" up to this level, so getPins serves every version.
        // A null object leaves no pins.
        setPins(object == null ? null : object.getPins());
    }
}
