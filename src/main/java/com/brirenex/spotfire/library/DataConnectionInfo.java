/*
 * Holds a library item's identifier and its list of data connection views as a Jackson bean whose
 * annotated getters bind the keys LibraryId and Views. It can render itself as JSON text for
 * logging.
 */
package com.brirenex.spotfire.library;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class DataConnectionInfo {

    private String libraryId;
    private List<DataConnectionView> views;

    @JsonProperty("LibraryId")
    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    @JsonProperty("Views")
    public List<DataConnectionView> getViews() {
        return views;
    }

    public void setViews(List<DataConnectionView> views) {
        this.views = views;
    }
    
    @Override
    public String toString() {
        // The object is serialized through the annotated getters, so the text carries LibraryId
        // and Views keys; if Jackson throws, only the default identity string is returned.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return super.toString() + " " + mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return super.toString();
        }
    }

}
