/*
 * Shared harness for the loader tests. setUp captures stdout into out, supplies an empty stdin,
 * and sends the loader's own log to the JUnit temp dir. run writes the command file and the
 * settings as system properties, then calls startLoader. tearDown restores stdout and clears every
 * md. and el. property, so each test starts clean. exportJar starts as the bytes of the jar that
 * holds RJMdMain, and startSvp serves it as the export jar.
 */
package lanvivan.getexptool;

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
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import lanvivan.getmondat.RJMdMain;

// Runs the loader as its main() does, with settings as system properties; 002's tests use it too.
abstract class RJElMainTestBase {

    /**
     * The loader puts its downloaded jars here. The path is relative to the working directory, so
     * tests check it with exists().
     */
    static final File TEMP_DIR = new File("./lib/7F000001");

    @TempDir
    Path dir;

    /**
     * Collects the loader's stdout, including the tool output that the tests search.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    // what the SVP stand-in serves as JSanExport.jar, and the jar it answers 404 for
    byte[] exportJar;
    /**
     * This is null unless a test sets it, so by default no jar gets a 404.
     */
    String missingJar;

    @BeforeEach
    void setUp() throws Exception {
        System.setOut(new PrintStream(out, true));
        // With an empty stdin, any read gets end of stream at once.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setProperty("el.logpath", dir.toString());
        System.setProperty("el.logfile", "loader.log");
        exportJar = Files.readAllBytes(Paths.get(RJMdMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
        // The keys are copied first, because clearing properties while iterating the live key set
        // would throw ConcurrentModificationException.
        for (Object key : new ArrayList<Object>(System.getProperties().keySet())) {
            if (key.toString().startsWith("md.") || key.toString().startsWith("el.")) {
                System.clearProperty(key.toString());
            }
        }
    }

    int run(String commandFile, String... settings) throws IOException {
        Path cmd = dir.resolve("command.txt");
        Files.write(cmd, commandFile.getBytes("UTF-8"));
        System.setProperty("md.command", cmd.toString());
        // settings holds name, value pairs, so it needs an even count.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        return new RJElMain().startLoader();
    }

    void assertLogged(String text) throws IOException {
        // This reads the file set by el.logpath and el.logfile, and a failed check shows the whole
        // log.
        String log = new String(Files.readAllBytes(dir.resolve("loader.log")), "UTF-8");
        assertTrue(log.contains(text), log);
    }

    // the SVP's web server on 127.0.0.1: every jar below path, but missingJar
    HttpServer startSvp(int port, final String path) throws IOException {
        // A port of 0 lets the system pick a free port, which callers read back from getAddress().
        HttpServer svp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        svp.createContext(path, exchange -> {
            // The jar name is the request path with the context path cut off the front.
            String name = exchange.getRequestURI().getPath().substring(path.length());
            byte[] body = name.equals(RJElConfig.JAR_EXPORT) ? exportJar : new byte[0];
            // A length of -1 means the 404 has no body. Every jar except the export jar gets an
            // empty 200 body.
            exchange.sendResponseHeaders(name.equals(missingJar) ? 404 : 200, name.equals(missingJar) ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        svp.start();
        return svp;
    }

}
