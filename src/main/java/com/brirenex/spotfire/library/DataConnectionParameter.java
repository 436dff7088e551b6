package com.brirenex.spotfire.library;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A parameter that a data connection view declares, keyed on the wire as "Name".
 */
public class DataConnectionParameter {

    private String name;

    /**
     * Jackson applies this name to the whole property, so the setter reads "Name" too.
     */
    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
