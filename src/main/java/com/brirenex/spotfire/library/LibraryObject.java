package com.brirenex.spotfire.library;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One library item, as search and folderInfo answer it, keyed on the wire as "Id" and "Title".
 */
public class LibraryObject {

    private String id;
    private String title;

    /**
     * Jackson applies these names to the setters too, so "Id" and "Title" fill the fields when
     * reading.
     */
    @JsonProperty("Id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("Title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
