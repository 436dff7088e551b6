/*
 * Binds a folder listing, read from the keys CurrentFolder, Children and __type: the folder
 * itself, its child library objects and a type tag.
 */
package com.brirenex.spotfire.library;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

/**
 * Jackson strips the d wrapper only when the ObjectMapper has root-value unwrapping enabled;
 * otherwise these keys must appear at the top level.
 */
@JsonRootName(value = "d")
public class FolderInfoResult {

    LibraryObject currentFolder;
    List<LibraryObject> children;
    String type;

    @JsonProperty("CurrentFolder")
    public LibraryObject getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(LibraryObject currentFolder) {
        this.currentFolder = currentFolder;
    }

    @JsonProperty("Children")
    public List<LibraryObject> getChildren() {
        return children;
    }

    public void setChildren(List<LibraryObject> children) {
        this.children = children;
    }

    @JsonProperty("__type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
