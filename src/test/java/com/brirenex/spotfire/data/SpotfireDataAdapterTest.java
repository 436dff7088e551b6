/*
 * Drives the whole path, from SpotfireReportExample through the data adapter service to a 6.5
 * SpotfireServer, and checks the CSV that it prints.
 */
package com.brirenex.spotfire.data;

import static org.junit.jupiter.api.Assertions.*;

import com.brirenex.spotfire.example.SpotfireReportExample;

import java.io.ByteArrayOutputStream;

import net.sf.jasperreports.engine.JRException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SpotfireServer;

class SpotfireDataAdapterTest {

    static SpotfireServer server;
    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        server = new SpotfireServer(0, "6.5", "analyst", "s3cret");
        url = "http://localhost:" + server.start() + "/";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void fillsReportWithMatchingRows() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SpotfireReportExample.printReport(new String[]{url, "analyst", "s3cret", "Region=South"}, out);
        // Three South rows come back in file order. The missing Amount of 2024-02-19 becomes null
        // in the row map and an empty CSV cell.
        assertEquals("South,80.0,2024-01-15\nSouth,,2024-02-19\nSouth,132.6,2024-04-02\n", out.toString("UTF-8"));
    }

    @Test
    void wrongPasswordReachesCaller() {
        // With no extra arguments, no parameters are set. The login failure arrives wrapped in a
        // JRException by contributeParameters.
        assertThrows(JRException.class, () -> SpotfireReportExample.printReport(
                new String[]{url, "analyst", "wrong"}, new ByteArrayOutputStream()));
    }
}
