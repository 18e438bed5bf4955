/*
 * Runs the loader from start to finish and turns the result into a process exit code. startLoader
 * reads its settings from system properties and parses the command file for the target address and
 * serial. In "all" mode it then creates a working directory, downloads the files and runs the
 * downloaded tool; "delete" mode only works out the working directory name. These steps share the
 * config and fileMgr fields and must run in that order. The working directory is removed in a
 * finally block however the run ends, and caught failures make startLoader return 101.
 */
package lanvivan.getexptool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ツールダウンローダのメインクラス。
 */
public class RJElMain implements RJElMsgID {

    // 起動パラメータ名
    public static final String PROPERTY_COMMAND = "md.command";
    public static final String PROPERTY_LOGPATH = "el.logpath";
    public static final String PROPERTY_LOGFILE = "el.logfile";
    public static final String PROPERTY_MODE = "el.mode";
    public static final String PROPERTY_PORT = "el.dlport";
    public static final String PROPERTY_MODE_ALL = "all";
    public static final String PROPERTY_MODE_DELETE = "delete";
    
    public static final String PROPERTY_DEFAULT_LOGPATH = ".";
    public static final String PROPERTY_DEFAULT_MODE = PROPERTY_MODE_ALL;
    
    // ExportToolでのログ出力パス
    public static final String PROPERTY_TOOL_LOGPATH = "md.logpath";
    // ExportToolでのログ出力ファイル
    public static final String PROPERTY_TOOL_LOGFILE = "md.logfile";
    
    public static final String PROPERTY_TOOL_DEFAULT_LOGPATH = ".";
    
    private RJElConfig config;
    private RJElFileManager fileMgr;
    private final int EXITCODE_SUCCESS = 0;
    /**
     * Returned when an IOException, ParseException or RJElException ends the run; a normal run in
     * "all" mode returns the tool's own exit code instead.
     */
    private final int EXITCODE_ERROR = 101;


    /**
     * コンストラクタ。
     *
     */
    public RJElMain() {
    }

    /**
     * ExportToolの取得、実行を行う。
     *
     * @return 終了コード
     */
    public int startLoader() {
        
        RJElLogger.message("Loading ExportTool...");
        // Starts as the error code, so any caught exception leaves 101 as the result.
        int exitCode = EXITCODE_ERROR;
        try {
            setupConfig();
            setupSvpip();
            if (config.mode == RJElConfig.MODE_ALL) {
                fileMgr = new RJElFileManager(config);
                setupTempDirectory();
                downloadFiles();
                exitCode = execExportTool();
            } else {
                fileMgr = new RJElFileManager(config);
                // In "delete" mode the name is computed only so that deleteTempDirectory in the
                // finally block can remove an existing directory with that name; nothing is
                // created.
                config.tempDirName = fileMgr.makeTempDirName(config);
                exitCode = EXITCODE_SUCCESS;
            }
        } catch (IOException e) {
            // A FileNotFoundException from setupConfig or load is an IOException and also lands
            // here; the methods below log most user messages where the error occurs, so only a
            // trace is written.
            RJElLogger.trace("ExportLoader fail.");
        } catch (ParseException e) {
            RJElLogger.trace("ExportLoader fail.");
        } catch (RJElException e) {
            RJElLogger.trace("ExportLoader fail.");
        } finally {
            // Runs after both success and failure; deleteTempDirectory does nothing when no
            // working directory name was set.
            deleteTempDirectory();
        }
        RJElLogger.trace("ExportLoader finish. exitcode=" + exitCode);
        return exitCode; // 終了コードを返す
    }

    /**
     * コンフィグを作成する。
     *
     * @throws RJElException ツール例外
     * @throws FileNotFoundException ログファイル作成時の例外
     */
    private void setupConfig() throws RJElException, FileNotFoundException {
        // A fresh config is made on each call, and every later step reads this object.
        config = new RJElConfig(); // コンストラクト
        // ログパスを読込。未設定時はカレントディレクトリへ保存。
        config.logPath = System.getProperty(PROPERTY_LOGPATH,
                PROPERTY_DEFAULT_LOGPATH);
        // ログファイルを読込。未設定時は「loader」+日付。
        config.logFile = System.getProperty(PROPERTY_LOGFILE);
        // An empty value is treated like an absent one; the default name is "loader" followed by
        // ten digits (month, day, hour, minute, second) and ".log".
        if ((config.logFile == null) || (0 == config.logFile.length())) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
            config.logFile = "loader" + sdf.format(new Date()) + ".log";
        }
        // ログ設定をロガーへ通知。ログ出力可能になる。
        try {
            RJElLogger.setConfig(config);
        } catch (FileNotFoundException e) {
            RJElLogger.message("Connot create log file \"" +
                    config.logFile + "\" in \"" + config.logPath + "\"");
            throw e;
        }
        // ログ出力先ファイル名の重複チェック
        try {
            // Only an IOException from resolving the paths is swallowed; a log path clash throws
            // an RJElException, which ends setupConfig.
            checkLogFilePath(config.logPath, config.logFile);
        } catch (IOException e) {
            RJElLogger.trace("IOException in checkLogFilePath().");
        }
        // コマンドファイルパスの読込
        config.cmdFilePath = System.getProperty(PROPERTY_COMMAND);
        // The command file path is required, and a missing or empty value stops the run here.
        if ((config.cmdFilePath == null) || 
                (0 == config.cmdFilePath.length())) {
            // コマンドファイル未設定エラー
            String message = RJElMessage.message(MSG_MissingCmdFile);
            RJElLogger.message(message);
            throw new RJElException(message);
        }
        // モードの読込、設定
        // 0=All, 1=Delete
        String mode = System.getProperty(PROPERTY_MODE, PROPERTY_DEFAULT_MODE);
        // Matching ignores case, so "ALL" and "Delete" are both accepted; an absent property means
        // "all".
        if (PROPERTY_MODE_ALL.equalsIgnoreCase(mode)) {
            config.mode = RJElConfig.MODE_ALL;
        } else if (PROPERTY_MODE_DELETE.equalsIgnoreCase(mode)) {
            config.mode = RJElConfig.MODE_DELETE;
        } else {
            String message = RJElMessage.message(MSG_InvalidMode, mode);
            RJElLogger.message(message);
            throw new RJElException(message);
        }
        //ポートの設定
        String port = System.getProperty(PROPERTY_PORT);
        try
        {
            // An absent property keeps the default port from RJElConfig; a value that
            // Integer.parseInt rejects, such as "80a", becomes an RJElException naming that value.
            if (port != null)
            {
                config.port = Integer.parseInt(port);
            }
        }
        catch (NumberFormatException e)
        {
            String message = RJElMessage.message(MSG_InvalidPort, port);
            RJElLogger.message(message);
            throw new RJElException(message);
        }
        startLogMessage();
    }
    /**
     * ログに初期値を出力する
     *
     */
    private void startLogMessage() {
        // 起動時のログメッセージ
        RJElLogger.trace("start Export Loader Version : "
                            + config.version);
        RJElLogger.trace(" command file path=" + config.cmdFilePath);
        RJElLogger.trace(" log file path    =" + config.logPath);
        RJElLogger.trace(" log file name    =" + config.logFile);
        String modeString = "";
        // Any mode other than MODE_ALL is shown as DELETE; setupConfig allows only these two
        // values.
        if ( config.mode == RJElConfig.MODE_ALL )
        {
            modeString = "ALL";
        } else
        {
            modeString = "DELETE";
        }
        RJElLogger.trace(" ExportLoader mode=" + modeString);
        RJElLogger.trace(" download port    =" + config.port);
    }
    /**
     * ログ出力先ファイル名の重複チェック
     * SVPから取得されるExportToolが出力するログと
     * ExportLoaderが出力するログが同じ名前にならないようにする
     *
     * @param logPath 本ツール用のログ出力パス
     * @param logFile 本ツール用のログ出力ファイル名
     * @throws RJElException ツール例外
     * @throws IOException 入出力例外
     */
    private void checkLogFilePath(String logPath, String logFile)
            throws RJElException, IOException {
        String toollog = System.getProperty(PROPERTY_TOOL_LOGFILE);
        // Exportツールへログの指定引数が無ければ
        // チェックする必要なし
        if (toollog == null)
            return;
        // Without md.logpath, the tool's log is taken to be in the loader's own log directory.
        String toollogPath = System.getProperty(PROPERTY_TOOL_LOGPATH, logPath);
        File toolLogFile = new File(toollogPath, toollog);
        // Canonical paths are compared, so two spellings of one file, such as "./a.log" and
        // "a.log" in the same directory, still count as a clash; getCanonicalPath may throw an
        // IOException.
        String toolLogFullPath = toolLogFile.getCanonicalPath();
        File loaderFile = new  File(logPath, logFile);
        String myLogFile = loaderFile.getCanonicalPath();
        if (myLogFile.equals(toolLogFullPath)) {
            // 本ツールのログファイル名とExportToolのログファイル名が同じ
            // 取得時にエラーが発生するのでエラーとする
            String message = RJElMessage.message(MSG_SameLogPath,
                                                    toolLogFullPath);
            RJElLogger.message(message);
            throw new RJElException(message);
        }
    }
    /**
     * コマンドファイルのパースを行い、SVPのIPアドレスとDKCシリアルナンバーをコンフィグへ設定する。
     *
     * @throws IOException 入出力例外
     * @throws ParseException ファイル解析例外
     * @throws RJElException RJElException
     */
    private void setupSvpip() throws IOException, ParseException,
                                        RJElException {

        // コマンドファイルからIPアドレスを取得。
        RJElLogger.trace("read target address from command file.");
        RJElCmdManager cmdManager = new RJElCmdManager(config); // コマンドマネージャのconstruct
        cmdManager.load(); // コマンドファイルの読み込み
        // Either command may be missing from the file, because the actions fill only the fields
        // for commands they meet; both values are needed to build the download URL.
        if (config.svpip == null) {
            // IPアドレスが設定されていない。
            String message = RJElMessage.message(MSG_MissingSvpip);
            RJElLogger.message(message);
            throw new RJElException(message);
        }
        RJElLogger.trace(" ->target address=" + config.svpip);
        if (config.dkcSn == null) {
            // DKCSNが設定されていない。
            String message = RJElMessage.message(MSG_MissingDkcsn);
            RJElLogger.message(message);
            throw new RJElException(message);
        }
        RJElLogger.trace(" ->target DKC SN=" + config.dkcSn);
    }

    /**
     * 作業用ディレクトリを作成する。
     * <p>
     * 同一名のディレクトリが存在する場合は、中身を削除する。
     *
     * @throws RJElException ディレクトリ作成失敗時の例外
     */
    private void setupTempDirectory() throws RJElException {
        RJElLogger.trace("Create temporary directory.");
        // The result of mkdirs is not checked directly; the isDirectory test below catches both a
        // failed creation and a path that exists as a regular file.
        config.tempDirName = fileMgr.makeTempDirName(config);
        File tempDir = new File(config.tempDirName);
        if (!tempDir.exists()) {
            // フォルダが存在しないなら、ディレクトリを作成する
            tempDir.mkdirs();
        } else if (tempDir.isDirectory()) {
            // フォルダが存在するなら、中身を削除する
            RJElLogger.trace(" temporary directory already exist. delete old files.");
            fileMgr.deleteDownloadFiles(config.tempDirName);
        }
        if (!tempDir.isDirectory()) {
            // ディレクトリの作成に失敗した場合はエラーとする。
            String message = RJElMessage.message(MSG_TempDir,
                                        config.tempDirName);
            RJElLogger.message(message);
            throw new RJElException(message);
        }
        RJElLogger.trace(" done. path=" + config.tempDirName);
    }

    /**
     * ツールのダウンロードを行う。
     *
     * @throws IOException 入出力例外
     * @throws RJElException RJElException
     */
    private void downloadFiles() throws IOException, RJElException {
        RJElLogger.trace("Download export tool.");
        RJElDownloader downloader = new RJElDownloader(config);
        // A failed download propagates out of startLoader, so execExportTool never runs.
        downloader.execDownload();
        RJElLogger.trace(" done.");
    }

    /**
     * ツールの実行を行う。
     *
     * @return 実行結果の戻り値
     * @throws IOException 入出力例外
     */
    private int execExportTool() throws IOException {
        int exitCode = 0;
        RJElLogger.trace("Execute export tool.");
        RJElToolExecutor executor = new RJElToolExecutor(config);
        // The tool's exit code becomes the loader's exit code in startLoader.
        exitCode = executor.execTool();
        RJElLogger.trace(" done.");
        return exitCode;
    }

    /**
     * 作業用ディレクトリを削除する。
     *
     */
    private void deleteTempDirectory() {
        // tempDirName is set only after fileMgr has been assigned in startLoader, so fileMgr is
        // non-null whenever this branch runs.
        if ((config.tempDirName != null) &&
                (new File(config.tempDirName).isDirectory())) {
            RJElLogger.trace("Delete temporary directory.");
            fileMgr.deleteTempDirectory(config.tempDirName);
            RJElLogger.trace(" done.");
        }
    }

    /**
     * メインメソッド。
     *
     * @param args 引数
     */
    public static void main(String[] args) {
        RJElMain loader = new RJElMain();
        // The process exits with 0, 101 or the tool's own code, as returned by startLoader.
        System.exit(loader.startLoader());
    }

}
