/*
 * Operations a Spotfire library client offers: log in, search the library, list folder contents,
 * describe and fetch a data connection's data, and read SBDF streams. The URL and credentials are
 * set beforehand.
 */
package com.brirenex.spotfire;

import com.brirenex.spotfire.library.DataConnectionInfo;
import com.brirenex.spotfire.library.FolderInfoResult;
import com.brirenex.spotfire.library.LibraryObject;
import com.spotfire.sbdf.TableReader;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface SpotfireClient {

    void login() throws Exception;

    List<LibraryObject> search(String name) throws Exception;

    FolderInfoResult folderInfo(String id) throws Exception;

    FolderInfoResult folderInfo(String id, List<String> objectTypes) throws Exception;

    String getUrl();

    void setUrl(String url);

    String getUsername();

    void setUsername(String username);

    String getPassword();

    void setPassword(String password);

    DataConnectionInfo getConnectionInfo(String path) throws Exception;

    InputStream getConnectionData(String libraryId, Map<String, Object> parameters) throws Exception;

    /**
     * Takes a stream positioned at the start of an SBDF file and returns a reader over its rows.
     */
    TableReader getSBDFReader(InputStream is) throws Exception;
}
