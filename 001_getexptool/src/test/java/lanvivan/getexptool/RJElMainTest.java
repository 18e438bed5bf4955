package lanvivan.getexptool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import lanvivan.getmondat.RJMdMain;

class RJElMainTest {

    private static final File TEMP_DIR = new File("./lib/7F000001");

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    // what the SVP stand-in serves as JSanExport.jar, and the jar it answers 404 for
    private byte[] exportJar;
    private String missingJar;

    @BeforeEach
    void setUp() throws Exception {
        System.setOut(new PrintStream(out, true));
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setProperty("el.logpath", dir.toString());
        System.setProperty("el.logfile", "loader.log");
        exportJar = Files.readAllBytes(Paths.get(RJMdMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
        for (Object key : new ArrayList<Object>(System.getProperties().keySet())) {
            if (key.toString().startsWith("md.") || key.toString().startsWith("el.")) {
                System.clearProperty(key.toString());
            }
        }
    }

    private int run(String commandFile, String... settings) throws IOException {
        Path cmd = dir.resolve("command.txt");
        Files.write(cmd, commandFile.getBytes("UTF-8"));
        System.setProperty("md.command", cmd.toString());
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        return new RJElMain().startLoader();
    }

    private void assertLogged(String text) throws IOException {
        String log = new String(Files.readAllBytes(dir.resolve("loader.log")), "UTF-8");
        assertTrue(log.contains(text), log);
    }

    private HttpServer startSvp() throws IOException {
        HttpServer svp = HttpServer.create(new InetSocketAddress("127.0.0.1", RJElConfig.PORT_DEFAULT), 0);
        svp.createContext(RJElConfig.URL_BASE, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(RJElConfig.URL_BASE.length());
            byte[] body = name.equals(RJElConfig.JAR_EXPORT) ? exportJar : new byte[0];
            exchange.sendResponseHeaders(name.equals(missingJar) ? 404 : 200, name.equals(missingJar) ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        svp.start();
        return svp;
    }

    @Test
    void svpipLineSetsTheSvp() throws IOException {
        assertEquals(0, run("; SVPのアドレス\nsvpip 127.0.0.1\n", "el.mode", "delete"));
        assertLogged("ipAddress = 127.0.0.1");

        assertEquals(0, run("svpip \"127.0.0.2\"\n", "el.mode", "delete"));
        assertLogged("ipAddress = 127.0.0.2");
    }

    @Test
    void commandFileErrors() throws IOException {
        System.setProperty("md.command", dir.resolve("missing.txt").toString());
        assertEquals(101, new RJElMain().startLoader());
        assertLogged("Unable to read command file : " + dir.resolve("missing.txt"));

        assertEquals(101, run("; svpip 127.0.0.1\n"));
        assertLogged("Missing svpip");

        assertEquals(101, run("svpip\n"));
        assertLogged("Missing host name [line = 1]");

        assertEquals(101, run("svpip 127.0.0.1 アドレス\n"));
        assertLogged("Illegal character");
    }

    @Test
    void settingErrors() throws IOException {
        assertEquals(101, new RJElMain().startLoader());
        assertLogged("Missing command file");

        assertEquals(101, run("svpip 127.0.0.1\n", "el.mode", "copy"));
        assertLogged("Invalid Mode : copy");

        assertEquals(101, run("svpip 127.0.0.1\n", "el.mode", "delete", "md.logfile", "loader.log"));
        assertLogged("Same log path : " + dir.resolve("loader.log").toFile().getCanonicalPath());
    }

    @Test
    void deleteModeRemovesLeftoverJars() throws IOException {
        TEMP_DIR.mkdirs();
        Files.write(new File(TEMP_DIR, RJElConfig.JAR_EXPORT).toPath(), new byte[1]);

        assertEquals(0, run("svpip 127.0.0.1\n", "el.mode", "delete"));
        assertFalse(TEMP_DIR.exists());
    }

    @Test
    void allModeRunsTheToolOnTheDownloadedJars() throws IOException {
        HttpServer svp = startSvp();
        try {
            assertEquals(0, run("svpip 127.0.0.1\n", "el.tool.Xmx", "64m"));
            assertLogged("-Xmx64m");
            assertTrue(out.toString().contains("md.logpath=" + dir), out.toString());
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
        missingJar = RJElConfig.JAR_SERVERSX;
        HttpServer svp = startSvp();
        try {
            assertEquals(101, run("svpip 127.0.0.1\n"));
        } finally {
            svp.stop(0);
        }
        assertLogged("Unable to get ExportTool from the server : URL=\"http://127.0.0.1:51100/san/JSanRmiServerSx.jar\", code=\"404\"");
        assertFalse(TEMP_DIR.exists());

        assertEquals(101, run("svpip 127.0.0.1\n"));
        assertLogged("Unable to connect to the server : host : http://127.0.0.1:51100/san/JSanExport.jar");
    }

}
