/*
 * Repeats the client checks against a SpotfireServer in 7.5 mode, using SpotfireClient6Test's
 * helpers and its static server field. It adds the XSRF rule: a library call from a client that
 * never logged in is refused.
 */
package com.brirenex.spotfire;

import static com.brirenex.spotfire.SpotfireClient6Test.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpotfireClient7Test {

    static SpotfireAbstractClient client;

    @BeforeAll
    static void startServer() throws Exception {
        client = start("7.5");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void detectsVersion() {
        assertEquals("7.5", client.getVersion());
        assertEquals(SpotfireClient7.class, client.getClass());
    }

    @Test
    void loginRejectsWrongPassword() {
        SpotfireAbstractClient c = connect(SpotfireAbstractClient.getClient("7.5"), client.getUrl(), "wrong");
        assertEquals("Invalid credentials", assertThrows(Exception.class, c::login).getMessage());
    }

    @Test
    void libraryCallWithoutXsrfTokenIsDenied() {
        SpotfireAbstractClient c = connect(SpotfireAbstractClient.getClient("7.5"), client.getUrl(), "s3cret");
        // getVersion talks to the server but never posts the login, so no XSRF token enters the
        // cookie map that SpotfireClient7.post reads. search therefore goes out without the
        // header, and the refusal must surface with this message.
        c.getVersion();
        assertEquals("Access to the service is denied.", assertThrows(Exception.class, () -> c.search("root")).getMessage());
    }

    @Test
    void browsesLibrary() throws Exception {
        assertEquals("root", client.search("root").get(0).getTitle());
        String sales = client.pathToGuid("/Sales");
        assertEquals(List.of("Orders"), titles(client.folderInfo(sales, List.of("spotfire.dataconnection")).getChildren()));
        assertEquals(client.search("Summary").get(0).getId(), client.pathToGuid("/Sales/Reports/Summary"));
    }

    @Test
    void readsConnection() throws Exception {
        assertEquals("Region", client.getConnectionInfo("/Sales/Orders").getViews().get(0).getParameters().get(0).getName());
        // From given as a date string also works, since the server parses yyyy-MM-dd. Only East
        // rows on or after 2024-03-01 remain.
        assertEquals(List.of("East 210.0 2024-03-09", "East 57.3 2024-04-10"),
                rows(client, Map.of("Region", "East", "From", "2024-03-01")));
    }
}
