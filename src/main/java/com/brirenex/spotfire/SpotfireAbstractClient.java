/*
 * Base for Spotfire web clients. It holds the server URL, the credentials, a shared cookie store,
 * and the HTTP client and context that a subclass builds in initClient. Subclasses supply login,
 * search, folderInfo and the data-connection calls. pathToGuid chains search and folderInfo to
 * walk the library. getVersion probes the server's manifest, and getClient turns that version
 * string into a concrete client.
 */
package com.brirenex.spotfire;

import com.brirenex.spotfire.library.DataConnectionInfo;
import com.brirenex.spotfire.library.FolderInfoResult;
import com.brirenex.spotfire.library.LibraryObject;
import com.spotfire.sbdf.BinaryReader;
import com.spotfire.sbdf.FileHeader;
import com.spotfire.sbdf.TableMetadata;
import com.spotfire.sbdf.TableReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SpotfireAbstractClient implements SpotfireClient {

    protected final static Log log = LogFactory.getLog(SpotfireAbstractClient.class);

    /**
     * Byte-order mark that a response may begin with; getResponseBody strips it from the first
     * line so JSON and XML parsers get clean input.
     */
    public final static String UTF8_BOM = "\uFEFF";

    protected HttpClient httpClient = null;

    /**
     * Created along with httpClient and passed to every execute call, so redirect locations
     * recorded by one request can be read afterwards, as SpotfireClient6.login does.
     */
    protected HttpClientContext context = null;

    protected Map<String, String> cookies = new HashMap<String, String>();

    /**
     * SpotfireClient6 installs this store as its client's default, so cookies set at login are
     * sent on later requests and can be inspected here.
     */
    protected CookieStore cookieStore = new BasicCookieStore();

    /**
     * Always ends with a slash once set through setUrl, so endpoint paths are appended without a
     * separator.
     */
    protected String url;

    protected String username;

    protected String password;

    protected abstract void initClient();

    @Override
    public abstract void login() throws Exception;

    @Override
    public abstract List<LibraryObject> search(String name) throws Exception;

    @Override
    public FolderInfoResult folderInfo(String id) throws Exception {
        return folderInfo(id, null);
    }

    @Override
    public abstract FolderInfoResult folderInfo(String id, List<String> objectTypes) throws Exception;

    /**
     * Reads the whole entity as UTF-8 text and re-joins the lines with the platform line
     * separator, so a separator always follows the last line. Returns "No content" when there is
     * no entity or content stream, and null if reading throws.
     */
    public String getResponseBody(HttpResponse response) {
        BufferedReader in = null;
        try {

            if (response.getEntity() == null || response.getEntity().getContent() == null) {
                return "No content";
            }

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder("");
            String line = "";
            String NL = System.getProperty("line.separator");
            boolean firstLine = true;

            while ((line = in.readLine()) != null) {
                if (firstLine) {
                    if (line.startsWith(UTF8_BOM)) {
                        line = line.substring(1);
                    }

                    firstLine = false;
                }
                sb.append(line).append(NL);
            }
            in.close();

            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;

    }

    /**
     * Requires the exact form id="..." value="..." with one space between them. For field
     * __VIEWSTATE and text id="__VIEWSTATE" value="abc", the match ends just before abc, the next
     * quote closes it, and abc is returned. No match or no closing quote gives null.
     */
    public String findFieldValue(String field, String response) {
        String pattern = "id=\"" + field + "\" value=\"";
        int index = response.indexOf(pattern);
        if (index >= 0) {
            index += pattern.length();
            int endindex = response.indexOf("\"", index);
            if (endindex > 0) {
                return response.substring(index, endindex);
            }
        }
        return null;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        // A base ending in spotfire becomes spotfire/; null is stored unchanged.
        if (url != null && !url.endsWith("/")) {
            url += "/";
        }
        this.url = url;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public abstract DataConnectionInfo getConnectionInfo(String path) throws Exception;

    @Override
    public abstract InputStream getConnectionData(String libraryId, Map<String, Object> parameters) throws Exception;

    @Override
    public TableReader getSBDFReader(InputStream is) throws Exception {
        BinaryReader br = new BinaryReader(is);
        FileHeader.read(br);
        TableMetadata tm = TableMetadata.read(br);
        return new TableReader(br, tm);
    }

    /**
     * Null becomes an empty string, a Date is formatted as yyyy-MM-dd HH:mm:ss in the default time
     * zone, and anything else uses toString.
     */
    protected String paramToString(Object v) {
        if (v == null) return "";
        else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        } else {
            return v.toString();
        }
    }

    /**
     * Throws with a readable message for 401, 403 and 404; 200 and every other status return
     * normally.
     */
    protected void checkStatusLine(HttpResponse response) throws Exception {
        log.debug(response.getStatusLine() + " " + response.getStatusLine().getStatusCode());
        if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 200) {
            return;
        } else if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 401) {
            throw new Exception("Invalid credentials");
        } else if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 403) {
            throw new Exception("Access to the service is denied.");
        } else if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 404) {
            throw new Exception("Service not found, did you set the proper URL?");
        }
    }

    /**
     * Descends from the first result of a search for "root", listing each folder's children and
     * matching titles exactly. For /a/b, the empty leading component is skipped; a is found with
     * currentPath /a; then b gives /a/b, which equals the path, so b's id is returned. A missing
     * component gives null. The path must start with a slash, because currentPath is built with a
     * leading one.
     */
    public String pathToGuid(String path) throws Exception {
        String[] components = path.split("/");
        List<LibraryObject> items = search("root");
        LibraryObject currentFolder = items.get(0);

        if (path.equals("/")) {
            return currentFolder.getId();
        }

        String currentPath = "";
        for (String component : components) {
            if (!component.isEmpty()) {
                // find the children
                FolderInfoResult fir = folderInfo(currentFolder.getId());

                boolean found = false;
                for (LibraryObject child : fir.getChildren()) {
                    if (child.getTitle().equals(component)) {
                        currentFolder = child;
                        currentPath += "/" + component;

                        // The match is against the path as given with its empty components
                        // dropped, so trailing and doubled slashes resolve like single ones.
                        if (currentPath.equals(path.replaceAll("/+", "/").replaceAll("/$", ""))) {
                            return child.getId();
                        }

                        found = true;
                    }
                }

                if (!found) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Checks direct children only and returns the first whose node name matches, or null.
     */
    protected Node findSubnodeWithName(Node parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child.getNodeName().equals(name))
                return child;
        }

        return null;
    }

    /**
     * Builds the client first so the probe works without a prior login. A parsed document with a
     * top-level manifest element means 7.5. Anything else, including a failed request or parse,
     * falls back to 6.5.
     */
    public String getVersion() {
        try {
            initClient();
            HttpGet httpMethod = new HttpGet(getUrl() + "manifest");
            HttpResponse response = httpClient.execute(httpMethod, context);
            String manifestXml = getResponseBody(response);

            Document manifest = JRXmlUtils.parse(new ByteArrayInputStream(manifestXml.getBytes("UTF-8")));
            Node manifestNode = findSubnodeWithName(manifest, "manifest");
            if (manifestNode == null) {
                return "6.5";
            }
            return "7.5";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "6.5";
    }

    /**
     * Only the exact string 7.5 selects the newer client; any other value, including null, gets
     * the 6.5 client.
     */
    public static SpotfireAbstractClient getClient(String version) {
        if ("7.5".equals(version)) {
            return new SpotfireClient7();
        } else {
            return new SpotfireClient6();
        }
    }
}
