// Stand-in for a Spotfire server, 6.5 or 7.5, serving what the plug-in's clients call: login, library
// search and browsing, and one data connection whose rows come from orders.csv, written as SBDF.
// It listens on localhost only. Start: java standin.SpotfireServer PORT VERSION USER PASSWORD
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpotfireServer {

    private static final String CONNECTION_TYPE = "spotfire.dataconnection";

    private static final String DATA_SERVICE = "Services/DataAccessDataConnectionService65.ashx";

    /** Each column of orders.csv and its SBDF value type: string, double, datetime. */
    private static final String[] COLUMNS = {"Region", "Amount", "OrderDate"};
    private static final int[] TYPES = {0x0a, 5, 6};

    /** Rows are written in slices of this many, so a table of a dozen rows spans several. */
    private static final int SLICE_ROWS = 5;

    private final HttpServer server;
    private final boolean v7;
    private final String username;
    private final String password;
    private final String viewState = UUID.randomUUID().toString();
    private final String eventValidation = UUID.randomUUID().toString();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Fixed to the five items the constructor adds, with ids derived from each path so they are
     * the same on every start. A real Spotfire server serves its stored library instead.
     */
    private final List<Map<String, Object>> library = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();

    public SpotfireServer(int port, String version, String username, String password) throws Exception {
        this.v7 = "7.5".equals(version);
        this.username = username;
        this.password = password;
        addItem("/", "root", "spotfire.folder");
        addItem("/Sales", "Sales", "spotfire.folder");
        addItem("/Sales/Orders", "Orders", CONNECTION_TYPE);
        addItem("/Sales/Reports", "Reports", "spotfire.folder");
        addItem("/Sales/Reports/Summary", "Summary", "spotfire.dxp");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SpotfireServer.class.getResourceAsStream("orders.csv"), StandardCharsets.UTF_8))) {
            in.readLine();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] f = line.split(",", -1);
                rows.add(new Object[]{f[0], f[1].isEmpty() ? null : Double.valueOf(f[1]),
                        new SimpleDateFormat("yyyy-MM-dd").parse(f[2])});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        SpotfireServer s = new SpotfireServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Spotfire " + args[1] + " stand-in at http://localhost:" + s.start() + "/");
    }

    /** Starts serving and gives the port, which is a free one when the server was made with 0. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void addItem(String path, String title, String type) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Id", UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString());
        item.put("Title", title);
        item.put("ItemType", type);
        item.put("Path", path);
        library.add(item);
    }

    private Map<String, Object> findItem(String key, String value) {
        for (Map<String, Object> item : library) {
            if (item.get(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> cookies = new HashMap<>();
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : header.split(";\\s*")) {
                    cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
                }
            }
            String xsrf = cookies.get("XSRF-TOKEN");
            if (v7 && xsrf == null) {
                ex.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + UUID.randomUUID() + "; Path=/");
            }
            boolean xsrfValid = xsrf != null && xsrf.equals(ex.getRequestHeaders().getFirst("X-XSRF-TOKEN"));
            boolean signedIn = sessions.contains(cookies.getOrDefault(v7 ? "JSESSIONID" : ".ASPXAUTH", ""));
            String path = ex.getRequestURI().getPath().substring(1);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = ex.getRequestMethod().equals("POST");

            if (v7 && path.equals("manifest")) {
                send(ex, 200, "text/xml", "<manifest version=\"7.5\"/>");
            } else if (v7 && path.equals("")) {
                send(ex, 200, "text/html", "<html><body>Spotfire</body></html>");
            } else if (v7 && path.equals("sf_security_check") && post) {
                if (!xsrfValid) {
                    send(ex, 403, "text/plain", "Invalid XSRF token");
                } else {
                    signIn(ex, "JSESSIONID", parseQuery(body), "sf_username", "sf_password");
                }
            } else if (!v7 && path.equals("")) {
                if (signedIn) {
                    send(ex, 200, "text/html", "<html><body>Spotfire</body></html>");
                } else {
                    ex.getResponseHeaders().add("Location", "/Login.aspx");
                    send(ex, 302, "text/html", "");
                }
            } else if (!v7 && path.equals("Login.aspx")) {
                Map<String, List<String>> form = parseQuery(body);
                if (!post || !viewState.equals(first(form, "__VIEWSTATE"))
                        || !eventValidation.equals(first(form, "__EVENTVALIDATION"))
                        || !signIn(ex, ".ASPXAUTH", form, "ctl00$content$userNameTextBox", "ctl00$content$passwordTextBox")) {
                    send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"Login.aspx\">"
                            + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\" />"
                            + "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\""
                            + eventValidation + "\" /></form></body></html>");
                }
            } else if (path.startsWith(v7 ? "rest/library/" : "Services/LibraryService60.asmx/")
                    || path.equals((v7 ? "wp/" : "") + DATA_SERVICE)) {
                if (v7 && path.startsWith("rest/") && !xsrfValid) {
                    send(ex, 403, "text/plain", "Invalid XSRF token");
                } else if (!signedIn) {
                    send(ex, 401, "text/plain", "Not signed in");
                } else if (path.endsWith("/search")) {
                    search(ex, mapper.readTree(body));
                } else if (path.endsWith("/folderInfo")) {
                    folderInfo(ex, mapper.readTree(body));
                } else if (path.endsWith(DATA_SERVICE)) {
                    dataConnection(ex, parseQuery(ex.getRequestURI().getRawQuery()));
                } else {
                    notFound(ex);
                }
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * Checks the user and password in the form; on success starts a session under the given
     * cookie, and answers 401 otherwise in 7.5 mode. Tells whether the user is signed in.
     */
    private boolean signIn(HttpExchange ex, String cookie, Map<String, List<String>> form, String userField,
                           String passwordField) throws IOException {
        if (!username.equals(first(form, userField)) || !password.equals(first(form, passwordField))) {
            if (v7) {
                send(ex, 401, "text/plain", "Invalid credentials");
            }
            return false;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        ex.getResponseHeaders().add("Set-Cookie", cookie + "=" + session + "; Path=/; HttpOnly");
        if (v7) {
            send(ex, 200, "application/json", "{}");
        } else {
            ex.getResponseHeaders().add("Location", "/");
            send(ex, 302, "text/html", "");
        }
        return true;
    }

    private void search(HttpExchange ex, JsonNode request) throws IOException {
        String query = request.path("searchQuery").asText().toLowerCase();
        List<String> types = mapper.convertValue(request.path("types"), List.class);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : library) {
            if (found.size() < request.path("maxResults").asInt(Integer.MAX_VALUE)
                    && ((String) item.get("Title")).toLowerCase().contains(query) && types.contains(item.get("ItemType"))) {
                found.add(item);
            }
        }
        sendJson(ex, v7 ? found : Map.of("d", found));
    }

    private void folderInfo(HttpExchange ex, JsonNode request) throws IOException {
        Map<String, Object> folder = findItem("Id", request.path("folderId").asText());
        if (folder == null) {
            notFound(ex);
            return;
        }
        List<String> types = mapper.convertValue(request.path("types"), List.class);
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> item : library) {
            String itemPath = (String) item.get("Path");
            String parent = itemPath.substring(0, Math.max(1, itemPath.lastIndexOf('/')));
            if (!itemPath.equals("/") && parent.equals(folder.get("Path")) && types.contains(item.get("ItemType"))) {
                children.add(item);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (!v7) {
            result.put("__type", "Spotfire.Library.FolderInfo");
        }
        result.put("CurrentFolder", folder);
        result.put("Children", children);
        sendJson(ex, v7 ? result : Map.of("d", result));
    }

    /**
     * GetInfoFor=PATH describes the connection at that library path; GetDataFor=ID answers its
     * rows as SBDF, keeping those whose Region is among the Region values given and whose
     * OrderDate is on or after From.
     */
    private void dataConnection(HttpExchange ex, Map<String, List<String>> query) throws Exception {
        Map<String, Object> item = query.containsKey("GetInfoFor") ? findItem("Path", first(query, "GetInfoFor"))
                : findItem("Id", String.valueOf(first(query, "GetDataFor")));
        if (item == null || !CONNECTION_TYPE.equals(item.get("ItemType"))) {
            send(ex, query.containsKey("GetInfoFor") ? 404 : 500, "text/plain", "No such data connection");
            return;
        }
        if (query.containsKey("GetInfoFor")) {
            Map<String, Object> view = new LinkedHashMap<>();
            view.put("ViewName", item.get("Title"));
            view.put("RequireDatabaseCredentials", "false");
            // Every connection here is described with one view named after it and the parameters
            // Region and From. A real server reports the views and parameters defined for that
            // connection.
            view.put("Parameters", List.of(Map.of("Name", "Region"), Map.of("Name", "From")));
            sendJson(ex, Map.of("LibraryId", item.get("Id"), "Views", List.of(view)));
            return;
        }
        List<String> regions = query.get("Region");
        String from = first(query, "From");
        Date fromDate = from == null ? null
                : new SimpleDateFormat(from.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(from);
        List<Object[]> matching = new ArrayList<>();
        for (Object[] row : rows) {
            // The filter on Region and From is built into this server. A real server applies the
            // connection's own query to its data source.
            if ((regions == null || regions.contains(row[0])) && (fromDate == null || !((Date) row[2]).before(fromDate))) {
                matching.add(row);
            }
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        byte[] sbdf = writeSbdf(matching);
        ex.sendResponseHeaders(200, sbdf.length);
        ex.getResponseBody().write(sbdf);
        ex.close();
    }

    /** Writes the rows as an SBDF file, following ../shared/sbdf-format.md. */
    private static byte[] writeSbdf(List<Object[]> table) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        section(out, 1);
        out.write(1);
        out.write(0);
        section(out, 2);
        writeInt(out, 0);
        writeInt(out, COLUMNS.length);
        writeInt(out, 2);
        writeString(out, "Name");
        out.write(0x0a);
        out.write(0);
        writeString(out, "DataType");
        out.write(0x0c);
        out.write(0);
        for (int c = 0; c < COLUMNS.length; c++) {
            out.write(1);
            writeString(out, COLUMNS[c]);
            out.write(1);
            writeInt(out, 1);
            out.write(TYPES[c]);
        }
        for (int start = 0; start < table.size(); start += SLICE_ROWS) {
            List<Object[]> slice = table.subList(start, Math.min(table.size(), start + SLICE_ROWS));
            section(out, 3);
            writeInt(out, COLUMNS.length);
            for (int c = 0; c < COLUMNS.length; c++) {
                section(out, 4);
                Object[] values = new Object[slice.size()];
                Object[] invalid = new Object[slice.size()];
                boolean anyInvalid = false;
                for (int r = 0; r < values.length; r++) {
                    values[r] = slice.get(r)[c];
                    invalid[r] = values[r] == null;
                    anyInvalid |= values[r] == null;
                }
                writeArray(out, TYPES[c], values);
                writeInt(out, anyInvalid ? 1 : 0);
                if (anyInvalid) {
                    writeString(out, "IsInvalid");
                    writeArray(out, 1, invalid);
                }
            }
        }
        section(out, 5);
        return out.toByteArray();
    }

    /** Writes a plain value array; a missing value takes an arbitrary slot, marked by IsInvalid. */
    private static void writeArray(ByteArrayOutputStream out, int type, Object[] values) {
        out.write(1);
        out.write(type);
        writeInt(out, values.length);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (Object v : values) {
            if (type == 0x0a) {
                byte[] bytes = (v == null ? "" : (String) v).getBytes(StandardCharsets.UTF_8);
                for (int n = bytes.length; ; n >>>= 7) {
                    block.write(n > 0x7F ? (n & 0x7F) | 0x80 : n);
                    if (n <= 0x7F) {
                        break;
                    }
                }
                block.writeBytes(bytes);
            } else if (type == 1) {
                block.write(Boolean.TRUE.equals(v) ? 1 : 0);
            } else {
                long bits = type == 5 ? Double.doubleToLongBits(v == null ? 0 : (Double) v)
                        : (v == null ? 0 : ((Date) v).getTime()) + 62135596800000L;
                block.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(bits).array());
            }
        }
        if (type == 0x0a) {
            writeInt(out, block.size());
        }
        out.writeBytes(block.toByteArray());
    }

    private static void section(ByteArrayOutputStream out, int type) {
        out.write(0xDF);
        out.write(0x5B);
        out.write(type);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeInt(out, bytes.length);
        out.writeBytes(bytes);
    }

    private static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> result = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            result.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static String first(Map<String, List<String>> values, String key) {
        return values.containsKey(key) ? values.get(key).get(0) : null;
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/html", "<html><body>Not found</body></html>");
    }

    private void sendJson(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsString(value));
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
