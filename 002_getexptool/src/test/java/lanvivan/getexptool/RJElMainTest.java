/*
 * Tests the second loader, whose command file gives the server with ip (a host with an optional
 * port, and IPv6 in brackets) plus a six-digit dkcsn. The download URL joins URL_STORAGE_ROOT, a
 * segment containing the serial, and URL_BASE. Jars are served only under SAN_PATH, so a
 * successful run shows that the loader reached that path. Each server binds port 0, and the port
 * it gets is passed to the loader through el.dlport.
 */
package lanvivan.getexptool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class RJElMainTest extends RJElMainTestBase {

    /**
     * These are the two lines the loader requires, and most tests share them.
     */
    private static final String COMMANDS = "ip 127.0.0.1\ndkcsn 123456\n";
    // the jars stand only under model 40, so model 20 answers 404 first
    private static final String SAN_PATH = RJElConfig.URL_STORAGE_ROOT + "834000123456" + RJElConfig.URL_BASE;

    @Test
    void ipAndDkcsnLinesSetTheSvp() throws IOException {
        // The port after the colon does not appear in the logged address.
        assertEquals(0, run("ip 127.0.0.1:51099\ndkcsn 123456\n", "el.mode", "delete"));
        assertLogged("ipAddress = 127.0.0.1");
        assertLogged("target DKC SN=123456");

        // The bracketed IPv6 literal is logged in its expanded form.
        assertEquals(0, run("ip [::1]:51099\ndkcsn 123456\n", "el.mode", "delete"));
        assertLogged("ipAddress = 0:0:0:0:0:0:0:1");
    }

    @Test
    void commandFileErrors() throws IOException {
        assertEquals(101, run("dkcsn 123456\n"));
        assertLogged("Missing ip");

        assertEquals(101, run("ip 127.0.0.1\n"));
        assertLogged("Missing dkcsn");

        // Five digits and a non-digit both fail, and the error quotes the line with its line
        // number.
        assertEquals(101, run("ip 127.0.0.1\ndkcsn 12345\n"));
        assertLogged("Syntax error : \"dkcsn 12345\" [line = 2]");

        assertEquals(101, run("ip 127.0.0.1\ndkcsn 12345x\n"));
        assertLogged("Syntax error : \"dkcsn 12345x\" [line = 2]");
    }

    @Test
    void settingErrors() throws IOException {
        assertEquals(101, new RJElMain().startLoader());
        assertLogged("Missing command file");

        assertEquals(101, run(COMMANDS, "el.mode", "copy"));
        assertLogged("Invalid Mode : copy");

        assertEquals(101, run(COMMANDS, "el.mode", "delete", "md.logfile", "loader.log"));
        assertLogged("Same log path : " + dir.resolve("loader.log").toFile().getCanonicalPath());
        // This is cleared by hand because the following runs in this same test would still see it;
        // tearDown only runs after the whole test.
        System.clearProperty("md.logfile");

        // A non-numeric el.dlport is rejected.
        assertEquals(101, run(COMMANDS, "el.dlport", "port"));
        assertLogged("Invalid download port : port");
    }

    @Test
    void deleteModeRemovesLeftoverJars() throws IOException {
        TEMP_DIR.mkdirs();
        Files.write(new File(TEMP_DIR, RJElConfig.JAR_EXPORT).toPath(), new byte[1]);

        assertEquals(0, run(COMMANDS, "el.mode", "delete"));
        assertFalse(TEMP_DIR.exists());
    }

    @Test
    void allModeTriesEachModelAndRunsTheTool() throws IOException {
        HttpServer svp = startSvp(0, SAN_PATH);
        // The loader cannot learn the randomly chosen port any other way.
        System.setProperty("el.dlport", String.valueOf(svp.getAddress().getPort()));
        try {
            assertEquals(0, run(COMMANDS, "el.tool.Xmx", "64m"));
            assertLogged("-Xmx64m");
            assertTrue(out.toString().contains("md.logpath=" + dir), out.toString());
            for (String[] file : new RJElConfig().downloadFiles) {
                // Each jar is logged with its full URL, which shows that the loader fetched from
                // SAN_PATH.
                assertLogged("from http://127.0.0.1:" + svp.getAddress().getPort() + SAN_PATH + file[0]);
                assertTrue(out.toString().contains("class path: " + TEMP_DIR + File.separator + file[0]), out.toString());
            }
            assertFalse(TEMP_DIR.exists());

            // a tool that does not start: the loader hands back java's exit code
            exportJar = new byte[0];
            assertEquals(1, run(COMMANDS));
        } finally {
            svp.stop(0);
        }
    }

    @Test
    void downloadErrors() throws IOException {
        // A 404 on this one jar makes the download fail after the model search has found SAN_PATH.
        missingJar = RJElConfig.JAR_SERVERUX;
        HttpServer svp = startSvp(0, SAN_PATH);
        System.setProperty("el.dlport", String.valueOf(svp.getAddress().getPort()));
        try {
            assertEquals(101, run(COMMANDS));
        } finally {
            svp.stop(0);
        }
        assertLogged("Unable to get ExportTool from the server : URL=\"http://127.0.0.1:" + svp.getAddress().getPort()
                + SAN_PATH + RJElConfig.JAR_SERVERUX + "\", code=\"404\"");
        assertFalse(TEMP_DIR.exists());

        // Opening and then closing a socket on port 0 gives a port with nothing listening, so the
        // connection fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(101, run(COMMANDS, "el.dlport", String.valueOf(closed.getLocalPort())));
        // The message names the host and the refused port.
        assertLogged("Unable to connect to the server : host : http://127.0.0.1:" + closed.getLocalPort());
    }

}
