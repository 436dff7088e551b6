/*
 * Describes one named view of a data connection, with its credential requirement and parameter
 * list, bound through getters to the keys ViewName, RequireDatabaseCredentials and Parameters.
 * DataConnectionInfo holds these views in its Views list.
 */
package com.brirenex.spotfire.library;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DataConnectionView {
    private String viewName;
    /**
     * Kept as the raw JSON string, not parsed here, so callers must interpret its value
     * themselves.
     */
    private String requireDatabaseCredentials;
    private List<DataConnectionParameter> parameters;

    @JsonProperty("ViewName")
    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    @JsonProperty("RequireDatabaseCredentials")
    public String getRequireDatabaseCredentials() {
        return requireDatabaseCredentials;
    }

    public void setRequireDatabaseCredentials(String requireDatabaseCredentials) {
        this.requireDatabaseCredentials = requireDatabaseCredentials;
    }

    @JsonProperty("Parameters")
    public List<DataConnectionParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<DataConnectionParameter> parameters) {
        this.parameters = parameters;
    }
    
}
