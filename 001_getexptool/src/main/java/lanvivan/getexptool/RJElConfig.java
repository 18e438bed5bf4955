/*
 * Mutable settings shared by all loader stages. RJElMain fills the log, command-file and mode
 * fields from system properties. RJElCmdManager sets svpip, and RJElFileManager derives
 * tempDirName from it. RJElDownloader reads port and downloadFiles, and RJElFileManager also uses
 * downloadFiles when deleting.
 */
package lanvivan.getexptool;

import java.net.InetAddress;

public class RJElConfig {

    public static final String URL_BASE = "/san/";
    public static final String JAR_EXPORT = "JSanExport.jar";
    public static final String JAR_APIEX = "JSanRmiApiEx.jar";
    public static final String JAR_APISX = "JSanRmiApiSx.jar";
    public static final String JAR_SERVEREX = "JSanRmiServerEx.jar";
    public static final String JAR_SERVERSX = "JSanRmiServerSx.jar";
    public static final String JAR_SERVERUX = "JSanRmiServerUx.jar";

    public static final int DLFILE_ELM_FILENAME = 0;
    public static final int DLFILE_ELM_URL = 1;

    /**
     * This port is appended to every download URL built by RJElDownloader.
     */
    public int port = PORT_DEFAULT;
    public static final int PORT_DEFAULT = 51100;
    public final String version = "80-00-00";

    /**
     * Each row is {local file name, URL path}, indexed by DLFILE_ELM_FILENAME and DLFILE_ELM_URL.
     * The downloader prefixes the path with host and port. Deletion removes only files whose names
     * appear in the first column.
     */
    public String[][] downloadFiles = {
            {JAR_EXPORT  ,  URL_BASE + JAR_EXPORT},
            {JAR_APIEX   ,  URL_BASE + JAR_APIEX},
            {JAR_APISX   ,  URL_BASE + JAR_APISX},
            {JAR_SERVEREX,  URL_BASE + JAR_SERVEREX},
            {JAR_SERVERSX,  URL_BASE + JAR_SERVERSX},
            {JAR_SERVERUX,  URL_BASE + JAR_SERVERUX},
    };

    public static final int MODE_ALL    = 0;
    public static final int MODE_DELETE = 1;

    // values from system properties
    public String cmdFilePath;
    public String logPath;
    public String logFile;

    // values from command file
    public InetAddress svpip;

    // values from parameters
    public int mode; //MODE_ALL or MODE_DELETE

    // values computed at runtime
    public String tempDirName;

}
