/*
 * Static logger shared by every class. setConfig opens the log file, and until it runs, trace
 * discards messages. message always prints to standard output and then also traces.
 */
package lanvivan.getexptool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RJElLogger {

    protected static final SimpleDateFormat traceFormat
                                     = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static String logPath;
    private static String logFile;
    protected static PrintStream logStream = null;


    public static void setConfig(RJElConfig loaderConfig)
        throws FileNotFoundException {
        logPath = loaderConfig.logPath;
        logFile = loaderConfig.logFile;

        File f = new File(logPath, logFile);

        // Creates missing directories. The mkdirs result is ignored, because a failure surfaces as
        // FileNotFoundException from FileOutputStream below.
        if (! f.getParentFile().exists()) {
            //create log directory.
            f.getParentFile().mkdirs();
        }
        // Autoflush writes each println to disk at once, so lines are not lost when main calls
        // System.exit. The file is opened without append, so an existing file of the same name is
        // truncated.
        logStream = new PrintStream(new FileOutputStream(f), true);

        return;
    }







    public static void trace(String message) {

        if (logStream != null) {
             logStream.println(traceFormat.format(new Date()) + " " + message);
        }

        return;
    }


    public static void message(String message) {

        System.out.println(message);
        trace(message);

        return;
    }

}
