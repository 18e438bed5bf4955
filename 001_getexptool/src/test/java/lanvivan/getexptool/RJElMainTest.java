/*
 * Runs the first loader end to end through the base class. Each test writes a command file, sets
 * properties, and then checks the returned exit code, the log file, the captured stdout, and
 * whether TEMP_DIR is left behind. Any settings, command file or download error gives 101, and a
 * delete run or full run gives 0. The download tests start an HTTP server on the default port and
 * stop it in finally, so that the next test can bind that port again.
 */
package lanvivan.getexptool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class RJElMainTest extends RJElMainTestBase {

    @Test
    void svpipLineSetsTheSvp() throws IOException {
        // The semicolon line is ignored. Delete mode reads the command file and logs the address,
        // so no server is needed.
        assertEquals(0, run("; SVPのアドレス\nsvpip 127.0.0.1\n", "el.mode", "delete"));
        assertLogged("ipAddress = 127.0.0.1");

        // Quotes around the host are stripped before the address is logged.
        assertEquals(0, run("svpip \"127.0.0.2\"\n", "el.mode", "delete"));
        assertLogged("ipAddress = 127.0.0.2");
    }

    @Test
    void commandFileErrors() throws IOException {
        // This is set directly rather than through run, because run would write the file that this
        // case needs to be absent.
        System.setProperty("md.command", dir.resolve("missing.txt").toString());
        assertEquals(101, new RJElMain().startLoader());
        assertLogged("Unable to read command file : " + dir.resolve("missing.txt"));

        // A svpip line inside a comment counts as no svpip at all.
        assertEquals(101, run("; svpip 127.0.0.1\n"));
        assertLogged("Missing svpip");

        assertEquals(101, run("svpip\n"));
        assertLogged("Missing host name [line = 1]");

        // Extra text after the host is rejected as an illegal character.
        assertEquals(101, run("svpip 127.0.0.1 アドレス\n"));
        assertLogged("Illegal character");
    }

    @Test
    void settingErrors() throws IOException {
        // No md.command is set here, because tearDown clears every md. property after each test.
        assertEquals(101, new RJElMain().startLoader());
        assertLogged("Missing command file");

        assertEquals(101, run("svpip 127.0.0.1\n", "el.mode", "copy"));
        assertLogged("Invalid Mode : copy");

        // Pointing md.logfile at the loader's own log file is refused, and the error reports the
        // canonical path.
        assertEquals(101, run("svpip 127.0.0.1\n", "el.mode", "delete", "md.logfile", "loader.log"));
        assertLogged("Same log path : " + dir.resolve("loader.log").toFile().getCanonicalPath());
    }

    @Test
    void deleteModeRemovesLeftoverJars() throws IOException {
        // Plants a leftover jar so that delete mode has something to remove.
        TEMP_DIR.mkdirs();
        Files.write(new File(TEMP_DIR, RJElConfig.JAR_EXPORT).toPath(), new byte[1]);

        assertEquals(0, run("svpip 127.0.0.1\n", "el.mode", "delete"));
        assertFalse(TEMP_DIR.exists());
    }

    @Test
    void allModeRunsTheToolOnTheDownloadedJars() throws IOException {
        HttpServer svp = startSvp(RJElConfig.PORT_DEFAULT, RJElConfig.URL_BASE);
        try {
            // The default mode downloads every jar and starts the tool; the tool's printed
            // properties and class path reach the captured stdout.
            assertEquals(0, run("svpip 127.0.0.1\n", "el.tool.Xmx", "64m"));
            assertLogged("-Xmx64m");
            assertTrue(out.toString().contains("md.logpath=" + dir), out.toString());
            // Each downloaded jar must appear on the tool's class path under TEMP_DIR.
            for (String[] file : new RJElConfig().downloadFiles) {
                assertTrue(out.toString().contains("class path: " + TEMP_DIR + File.separator + file[0]), out.toString());
            }
            assertFalse(TEMP_DIR.exists());

            // a tool that does not start: the loader hands back java's exit code
            exportJar = new byte[0];
            assertEquals(1, run("svpip 127.0.0.1\n"));
        } finally {
            svp.stop(0);
        }
    }

    @Test
    void downloadErrors() throws IOException {
        // The server answers 404 for this jar only, so the download fails partway through.
        missingJar = RJElConfig.JAR_SERVERSX;
        HttpServer svp = startSvp(RJElConfig.PORT_DEFAULT, RJElConfig.URL_BASE);
        try {
            assertEquals(101, run("svpip 127.0.0.1\n"));
        } finally {
            svp.stop(0);
        }
        assertLogged("Unable to get ExportTool from the server : URL=\"http://127.0.0.1:51100/san/JSanRmiServerSx.jar\", code=\"404\"");
        // The jars that were already downloaded are removed even after the failure.
        assertFalse(TEMP_DIR.exists());

        // The server is stopped now, so the connection fails on the JSanExport.jar URL.
        assertEquals(101, run("svpip 127.0.0.1\n"));
        assertLogged("Unable to connect to the server : host : http://127.0.0.1:51100/san/JSanExport.jar");
    }

}
