/*
 * Runs SpotfireClient6 against a local SpotfireServer in 6.5 mode, started once for the class.
 * SpotfireClient7Test and SpotfireDataAdapterTest reuse its static helpers, and
 * SpotfireClient7Test also reuses its server field. start builds a probing client to learn the
 * version, then builds a client of that version and logs it in; most tests share that client. The
 * expected titles, ids and rows come from the server's fixed library and its orders.csv.
 */
package com.brirenex.spotfire;

import static org.junit.jupiter.api.Assertions.*;

import com.brirenex.spotfire.library.DataConnectionInfo;
import com.brirenex.spotfire.library.LibraryObject;
import com.spotfire.sbdf.TableReader;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import standin.SpotfireServer;

class SpotfireClient6Test {

    /**
     * SpotfireClient7Test reaches this field by static import. Its start call therefore also
     * stores its own server here, and its stopServer stops that one.
     */
    static SpotfireServer server;
    static SpotfireAbstractClient client;

    /** Starts the stand-in in the given mode and gives a logged-in client of the version it reports. */
    static SpotfireAbstractClient start(String version) throws Exception {
        // Port 0 lets the server pick a free port, which start returns.
        server = new SpotfireServer(0, version, "analyst", "s3cret");
        String url = "http://localhost:" + server.start();
        SpotfireAbstractClient c = connect(SpotfireAbstractClient.getClient(null), url, "s3cret");
        c = connect(SpotfireAbstractClient.getClient(c.getVersion()), url, "s3cret");
        c.login();
        return c;
    }

    static SpotfireAbstractClient connect(SpotfireAbstractClient c, String url, String password) {
        c.setUrl(url);
        c.setUsername("analyst");
        c.setPassword(password);
        return c;
    }

    /** Reads the connection's rows as "Region Amount yyyy-MM-dd" strings. */
    static List<String> rows(SpotfireClient c, Map<String, Object> parameters) throws Exception {
        List<String> rows = new ArrayList<>();
        // Looks up /Sales/Orders for its library id on each call and passes the parameters as
        // given. A value may be a String, a List for several values, or a Date.
        try (InputStream is = c.getConnectionData(c.getConnectionInfo("/Sales/Orders").getLibraryId(), parameters)) {
            TableReader reader = c.getSBDFReader(is);
            // Each row takes three readValue calls, in the column order Region, Amount, OrderDate,
            // and a null from the first call ends the loop. A missing Amount arrives as
            // INVALID_VALUE and prints as "-".
            for (Object region = reader.readValue(); region != null; region = reader.readValue()) {
                Object amount = reader.readValue();
                rows.add(region + " " + (amount == TableReader.INVALID_VALUE ? "-" : amount) + " "
                        + new SimpleDateFormat("yyyy-MM-dd").format(reader.readValue()));
            }
        }
        return rows;
    }

    static List<String> titles(List<LibraryObject> items) {
        List<String> titles = new ArrayList<>();
        items.forEach(item -> titles.add(item.getTitle()));
        return titles;
    }

    @BeforeAll
    static void startServer() throws Exception {
        client = start("6.5");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void detectsVersion() {
        assertEquals("6.5", client.getVersion());
        assertEquals(SpotfireClient6.class, client.getClass());
    }

    @Test
    void loginRejectsWrongPassword() {
        SpotfireAbstractClient c = connect(SpotfireAbstractClient.getClient("6.5"), client.getUrl(), "wrong");
        assertEquals("Invalid username or password.", assertThrows(Exception.class, c::login).getMessage());
    }

    @Test
    void searchFindsRootFirstAndFolderByTitle() throws Exception {
        // Matching on title ignores case, so "sales" finds Sales; no other title contains that
        // text.
        assertEquals("root", client.search("root").get(0).getTitle());
        assertEquals(List.of("Sales"), titles(client.search("sales")));
    }

    @Test
    void folderInfoListsChildrenOfTheTypesAsked() throws Exception {
        String sales = client.search("Sales").get(0).getId();
        // Without types, folderInfo lists only Reports under Sales, leaving out the Orders
        // connection. Asking for spotfire.dataconnection gives Orders alone.
        assertEquals(List.of("Reports"), titles(client.folderInfo(sales).getChildren()));
        assertEquals(List.of("Orders"), titles(client.folderInfo(sales, List.of("spotfire.dataconnection")).getChildren()));
    }

    @Test
    void pathToGuidResolvesPathsWithTrailingAndDoubledSlashes() throws Exception {
        String sales = client.search("Sales").get(0).getId();
        String summary = client.search("Summary").get(0).getId();
        assertEquals(sales, client.pathToGuid("/Sales"));
        assertEquals(sales, client.pathToGuid("/Sales/"));
        // Empty segments from a trailing or doubled slash must be skipped. An item that does not
        // exist gives null rather than an exception.
        assertEquals(summary, client.pathToGuid("/Sales//Reports/Summary"));
        assertNull(client.pathToGuid("/Sales/Nothing"));
    }

    @Test
    void connectionInfoGivesViewAndParameters() throws Exception {
        DataConnectionInfo info = client.getConnectionInfo("/Sales/Orders");
        assertNotNull(info.getLibraryId());
        assertEquals("Orders", info.getViews().get(0).getViewName());
        // The server declares Region first and From second, so index 1 is From.
        assertEquals("From", info.getViews().get(0).getParameters().get(1).getName());
    }

    @Test
    void connectionDataKeepsMatchingRows() throws Exception {
        // Region=North keeps four of the rows. A List gives several Region values, and a Date sets
        // the From bound, which is inclusive. An empty map filters nothing, so all 12 rows return
        // across slices of 5, 5 and 2.
        assertEquals(List.of("North 120.5 2024-01-08", "North 300.0 2024-02-03", "North 15.75 2024-03-01",
                "North 88.0 2024-03-25"), rows(client, Map.of("Region", "North")));
        assertEquals(List.of("South - 2024-02-19", "West 64.4 2024-03-17", "South 132.6 2024-04-02"), rows(client,
                Map.of("Region", List.of("South", "West"), "From", new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-12"))));
        assertEquals(12, rows(client, Map.of()).size());
    }

    /**
     * The 10 second limit turns a request left waiting for a pooled connection into a test failure
     * instead of a hung run.
     */
    @Test
    @Timeout(10)
    void connectionDataFailsForUnknownConnection() throws Exception {
        // Each failure must hand its pooled connection back, or the third request waits forever.
        SpotfireAbstractClient c = connect(SpotfireAbstractClient.getClient("6.5"), client.getUrl(), "s3cret");
        c.login();
        for (int i = 0; i < 3; i++) {
            Exception e = assertThrows(Exception.class, () -> c.getConnectionData("no-such-id", Map.of()));
            assertEquals("The server encountered an error in producing the data.", e.getMessage());
        }
    }
}
