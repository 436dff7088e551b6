/*
 * Binds a search response whose library objects sit in a list directly under the key d.
 */
package com.brirenex.spotfire.library;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SearchResult {

    List<LibraryObject> result;

    @JsonProperty("d")
    public List<LibraryObject> getResult() {
        return result;
    }

    public void setResult(List<LibraryObject> result) {
        this.result = result;
    }

}
