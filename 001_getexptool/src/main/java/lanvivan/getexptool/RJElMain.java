/*
 * Entry point that runs the loader once and turns the outcome into a process exit code.
 * startLoader calls setupConfig (system properties and log file) and then setupSvpip (command
 * file). In mode all it creates the temporary directory, downloads the tool files into it and runs
 * them through RJElToolExecutor, whose return value becomes the exit code. In mode delete it only
 * computes the same directory name. In both modes the finally block then deletes the listed files
 * and the directory, so delete mode clears that directory without downloading. Any IOException,
 * ParseException or RJElException leaves the exit code at 101; its message was already shown where
 * it was thrown.
 */
package lanvivan.getexptool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RJElMain
       implements RJElMsgID {

    public static final String PROPERTY_COMMAND             = "md.command";
    public static final String PROPERTY_LOGPATH             = "el.logpath";
    public static final String PROPERTY_LOGFILE             = "el.logfile";
    public static final String PROPERTY_MODE                = "el.mode";
    public static final String PROPERTY_MODE_ALL            = "all";
    public static final String PROPERTY_MODE_DELETE         = "delete";
    public static final String PROPERTY_DEFAULT_LOGPATH     = ".";
    public static final String PROPERTY_DEFAULT_MODE        = PROPERTY_MODE_ALL;


    public static final String PROPERTY_TOOL_LOGPATH        = "md.logpath";
    public static final String PROPERTY_TOOL_LOGFILE        = "md.logfile";
    public static final String PROPERTY_TOOL_DEFAULT_LOGPATH
                                                            = ".";




    private RJElConfig config;
    private RJElFileManager fileMgr;

    private final int EXITCODE_SUCCESS = 0;
    private final int EXITCODE_ERROR   = 101;

    public int startLoader() {

        // The code starts as an error, so only the success paths below change it.
        int exitCode = EXITCODE_ERROR;

        RJElLogger.message("Loading ExportTool...");

        try {
            setupConfig();

            setupSvpip();

            if (config.mode == RJElConfig.MODE_ALL) {

                fileMgr = new RJElFileManager(config);

                setupTempDirectory();

                downloadFiles();

                exitCode = execExportTool();

            } else {
                // The directory name equals the one mode all would build for this svpip, so the
                // finally block removes that directory.
                fileMgr = new RJElFileManager(config);
                // make config.tempDirName for DELETE mode
                config.tempDirName = fileMgr.makeTempDirName(config);

                exitCode = EXITCODE_SUCCESS;
            }

        } catch (IOException e) {
            RJElLogger.trace("ExportLoader fail.");
        } catch (ParseException e) {
            RJElLogger.trace("ExportLoader fail.");
        } catch (RJElException e) {
            // already message printed.
            RJElLogger.trace("ExportLoader fail.");
        } finally {
            // Runs even after a failure. config is assigned by setupConfig's first statement, and
            // tempDirName is set only after fileMgr exists, so neither is null when it is used
            // inside.
            deleteTempDirectory();
        }


        RJElLogger.trace("ExportLoader finish. exitcode=" + exitCode);

        return exitCode;
    }


    private void setupConfig()
        throws RJElException,
               FileNotFoundException {

        config = new RJElConfig();

        config.logPath = System.getProperty(PROPERTY_LOGPATH, PROPERTY_DEFAULT_LOGPATH);
        config.logFile = System.getProperty(PROPERTY_LOGFILE);
        // An empty property counts as unset. The generated name has ten timestamp digits between
        // "loader" and ".log", so separate runs rarely collide.
        if (config.logFile == null || config.logFile.length() == 0) {
            //make logfile name temporary because can not log at first
            SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
            config.logFile = "loader" + format.format(new Date()) + ".log";
        }

        // The logger must be configured before any trace is written. If it fails, the error goes
        // only to standard output, because no log file exists yet.
        try {
            // make log directory
            RJElLogger.setConfig(config);
        } catch (FileNotFoundException e) {
            RJElLogger.message("Connot create log file \""+ config.logFile + "\" in \"" + config.logPath + "\"");
            throw e;
        }

        // Only an IOException from path canonicalization is swallowed here. A name clash raises
        // RJElException, which propagates and aborts the run.
        try {
            // check md's log file and loader log file path
            checkLogFilePath(config.logPath, config.logFile);
        } catch (IOException e) {
            // if io exception, try to log
            RJElLogger.trace("IOException in checkLogFilePath().");
        }

        config.cmdFilePath = System.getProperty(PROPERTY_COMMAND);
        // An empty value is treated like a missing property, and the run fails before anything is
        // read.
        if (config.cmdFilePath == null || config.cmdFilePath.length() == 0 ) {
            String msg = RJElMessage.message(MSG_MissingCmdFile);
            RJElLogger.message(msg);
            throw new RJElException(msg);
        }

        // get parameter "el.mode"
        String mode = System.getProperty(PROPERTY_MODE, PROPERTY_DEFAULT_MODE);
        // Mode names are matched case-insensitively, so "DELETE" is accepted. A missing property
        // means all.
        if (PROPERTY_MODE_ALL.equalsIgnoreCase(mode)) {
            config.mode = RJElConfig.MODE_ALL;
        } else if (PROPERTY_MODE_DELETE.equalsIgnoreCase(mode)) {
            config.mode = RJElConfig.MODE_DELETE;
        } else {
            String msg = RJElMessage.message(MSG_InvalidMode, mode);
            RJElLogger.message(msg);
            throw new RJElException(msg);
        }

        // log first parameters
        startLogMessage();

        return;
    }

    private void startLogMessage() {
        RJElLogger.trace("start Export Loader Version : " + config.version);
        RJElLogger.trace(" command file path=" + config.cmdFilePath);
        RJElLogger.trace(" log file path    =" + config.logPath);
        RJElLogger.trace(" log file name    =" + config.logFile);
        String mode = (config.mode == RJElConfig.MODE_ALL) ? "ALL" : "DELETE";
        RJElLogger.trace(" ExportLoader mode=" + mode);

        return;
    }


    // check that md's log file and loader log file are not the same file
    private void checkLogFilePath(String loaderLogPath, String loaderLogFile)
        throws RJElException,
               IOException {

        // get file name for md's log
        String mdLogFile = System.getProperty(PROPERTY_TOOL_LOGFILE);
        // Without the md.logfile property there is nothing to compare. Otherwise md.logpath
        // defaults to the loader's own log path, and both full paths are canonicalized, so
        // "./a.log" and "a.log" count as the same file.
        if (mdLogFile == null) {
            return;
        }

        // get path for md's log
        String mdLogPath = System.getProperty(PROPERTY_TOOL_LOGPATH, loaderLogPath);

        // get full path for md's log
        String canonMdLogFullPath = new File(mdLogPath, mdLogFile).getCanonicalPath();

        // get path for loader's log;
        String canonLoaderLogFullPath = new File(loaderLogPath, loaderLogFile).getCanonicalPath();

        // compare md's log file and loader's log file
        if (canonLoaderLogFullPath.equals(canonMdLogFullPath)) {
            //if equals, message and exception

            String msg = RJElMessage.message(MSG_SameLogPath, canonLoaderLogFullPath);
            RJElLogger.message(msg);
            throw new RJElException(msg);
        }

        return;
    }






    private void setupSvpip()
        throws IOException,
               ParseException,
               RJElException {

        RJElLogger.trace("read target address from command file.");

        // Sets config.svpip only if the file contains an svpip line, so a file without one leaves
        // it null.
        new RJElCmdManager(config).load();

        // A missing target address is a fatal error, because both the directory name and the
        // download URLs depend on it.
        if (config.svpip == null) {
            String msg = RJElMessage.message(MSG_MissingSvpip);
            RJElLogger.message(msg);
            throw new RJElException(msg);
        }
        RJElLogger.trace(" ->target address=" + config.svpip);

        return;
    }

    private void setupTempDirectory()
        throws RJElException {

        RJElLogger.trace("Create temporary directory.");

        config.tempDirName = fileMgr.makeTempDirName(config);


        File dir = new File(config.tempDirName);
        // The mkdirs result is ignored. The isDirectory check below catches both a failed create
        // and a path that exists as an ordinary file.
        if (! dir.exists()) {

            dir.mkdirs();

        } else {
            if (dir.isDirectory()) {
                RJElLogger.trace(" temporary directory already exist. delete old files.");
                // Only listed file names are removed, so other files already in the directory
                // survive.
                fileMgr.deleteDownloadFiles(config.tempDirName);
            }
        }

        if (dir.isDirectory()) {
            RJElLogger.trace(" done. path=" + config.tempDirName);
        } else {
            String msg = RJElMessage.message(MSG_TempDir, config.tempDirName);
            RJElLogger.message(msg);
            throw new RJElException(msg);
        }

        return;
    }


    private void downloadFiles()
            throws IOException,
                   RJElException {

        RJElLogger.trace("Download export tool.");

        new RJElDownloader(config).execDownload();

        RJElLogger.trace(" done.");

        return;
    }

    private int execExportTool()
        throws IOException {

        int execReturn = 0;

        RJElLogger.trace("Execute export tool.");

        // The tool's return value becomes the process exit code unchanged.
        execReturn = new RJElToolExecutor(config).execTool();

        RJElLogger.trace(" done.");

        return execReturn;
    }



    private void deleteTempDirectory() {

        if (config.tempDirName != null) {
            // Skips the cleanup when the directory was never created or is not a directory.
            if (new File(config.tempDirName).isDirectory()) {

                RJElLogger.trace("Delete temporary directory.");

                fileMgr.deleteTempDirectory(config.tempDirName);

                RJElLogger.trace(" done.");
            }
        }

        return;
    }




    public static void main(String[] args) {

        int exitCode = new RJElMain().startLoader();

        // The exit code is 0, 101 or the export tool's own return value.
        System.exit(exitCode);

        return;
    }

}
