/*
 * Reads a command file of micro-commands and copies their arguments into the shared RJElConfig.
 * load opens the file named by config.cmdFilePath and hands the stream to analyze, which runs the
 * parser base class and logs a message before rethrowing any failure. The command table pairs each
 * command name with a flag and a CommandAction. The "ip" action resolves a host into config.svpip,
 * and the "dkcsn" action checks a six-digit serial and stores it in config.dkcSn. A command absent
 * from the file leaves its field null, so RJElMain checks both fields after load returns.
 */
package lanvivan.getexptool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;

/**
 * マイクロコマンドファイルを解析する。
 */
public class RJElCmdManager extends RJElCmdParser {
    private RJElConfig config;
    private static final Boolean TRACE_ON = true;
    
    /**
     * The serial must be exactly this many characters, and PATTERN_DECIMAL must also match:
     * "012345" passes, while "12345" fails the length check and "12a456" fails the pattern.
     */
    private static final int MAX_DKCSN_LENGTH = 6;
    private static final String PATTERN_DECIMAL = "\\d+";

    // マイクロコマンドテーブル
    // 要素番号：0=コマンド名/1=アクション実行時のSkip•Trace設定/2=実行するアクション
    private Object[][] commandTable = {
            {
                "ip", TRACE_ON,
                new CommandAction() {
                    public void actionPerformed() throws ParseException {
                        action_svpip();
                    }
                }
            },
            {
                "dkcsn", TRACE_ON,
                new CommandAction() {
                    public void actionPerformed() throws ParseException {
                        action_dkcsn();
                    }
                }
            }

    };

    /**
     * コンストラクタ。
     *
     * @param config ツールのコンフィグ
     */
    public RJElCmdManager(RJElConfig config) {
        this.config = config;
    }

    /**
     * コマンドファイルを読み込みコマンドファイルに従い動作する。
     *
     * @throws IOException 入出力例外
     * @throws FileNotFoundException コマンドファイルが存在しない場合の例外
     * @throws ParseException パースエラーが発生した場合の例外
     */
    public void load() throws IOException, FileNotFoundException,
            ParseException {
        String cmdFilePath = config.cmdFilePath;
        InputStream is = null;
        try {
            is = new FileInputStream(cmdFilePath);
        } catch (FileNotFoundException e) {
            RJElLogger.message(RJElMessage.message(RJElMsgID.MSG_CmdFileIOError,
                    cmdFilePath));
            // The missing file is logged with its path, then rethrown as an IOException, which
            // RJElMain.startLoader catches before returning the error exit code.
            throw e;
        }
        analyze(is);
    }

    /**
     * マイクロコマンドテーブルを返す。
     *
     * @return マイクロコマンドテーブル
     */
    protected Object[][] getCommandTable() {
        return commandTable;
    }

    /**
     * コマンドファイルの入力ストリームを解析する。
     *
     * @param is コマンドファイルの入力ストリーム
     * @throws IOException 入出力例外
     * @throws ParseException コマンドファイルの解析例外
     */
    public void analyze(InputStream is) throws IOException, ParseException {
        try {
            super.analyze(is);
        } catch (IOException e) {
            RJElLogger.message(RJElMessage.message(
                    RJElMsgID.MSG_CmdFileIOError, config.cmdFilePath));
            throw e;
        } catch (ParseException e) {
            // Messages built by RJElMessage.parseException all carry offset 0, so the parser's
            // current line number is added to the log instead, e.g. "Missing host name [line =
            // 3]"; an exception without a message is rethrown without logging.
            String msg = e.getMessage();
            if (msg != null) {
                RJElLogger.message(msg + " [line = " + getLineNumber() + "]");
            }
            throw e;
        }
    }

    /**
     * "IP"マイクロコマンドの処理<br>
     * 構文：IP <アドレス>
     * <p>
     * <アドレス>にツールがアクセス可能なIPアドレスを設定する。
     * <p>
     * IPアドレスorホスト名を記述可能。[]を付ける場合は' '(シングルクォート)で囲わなければsplitで
     * 例外となる
     * @throws ParseException ファイルの解析例外
     */
    private void action_svpip() throws ParseException {
        InetAddress ipAddress = null;
        char ch = nextToken(".[]:%");
        String hostAddress;
        if ((ch == TK_ID) || (ch == TK_LITERAL)) {
            String token = getToken();
            // The bracketed form keeps its brackets and drops any port: "[<addr>]:8080" splits at
            // "]" into "[<addr>", and "]" is added back to give "[<addr>]", which
            // InetAddress.getByName accepts as an IPv6 literal. In the other form everything from
            // the first colon on is dropped, so "host:8080" becomes "host".
            if (token.matches("\\[.*\\]") || token.matches("\\[.*\\]:\\d+")) {
                // []付のIPアドレス
                hostAddress = token.split("]")[0];
                hostAddress += "]";
            } else {
                // ポート番号指定は無視
                hostAddress = token.split(":")[0];
            }
            // IPアドレスorホスト名からInetAddressへ変換
            try {
                // A host name, not only a literal, may cause a name lookup here; if it fails, the
                // result is a ParseException naming the host.
                ipAddress = InetAddress.getByName(hostAddress);
            } catch (UnknownHostException e) {
                throw RJElMessage.parseException(RJElMsgID.MSG_UnknownHost, hostAddress);
            }
            // ローカルの設定へコピー
            config.svpip = ipAddress;
            RJElLogger.trace("\tipAddress = "
                    + config.svpip.getHostAddress());
            // Moves past the argument so parsing resumes at the next token.
            nextToken();
        } else {
            throw RJElMessage.parseException(RJElMsgID.MSG_MissingHost);
        }
    }

    /**
     * "DKCSN"マイクロコマンドの処理<br>
     * 構文：DKCSN <シリアルNo>
     * <p>
     * <シリアルNo>が正しい数字か調べる
     */
    private void action_dkcsn() throws ParseException {
        // The serial is kept as a String, so leading zeros such as in "012345" are preserved.
        nextToken();
        String token = getToken();
        if (token.length() != MAX_DKCSN_LENGTH) {
            // DKCSNコマンドの桁数エラー
            throw RJElMessage.parseException(RJElMsgID.MSG_Syntax,
                    getLine());
        }
        if (! token.matches(PATTERN_DECIMAL)) {
            // DKCSNコマンドの数値エラー
            throw RJElMessage.parseException(RJElMsgID.MSG_Syntax,
                    getLine());
        }
        // Reached only after both the length check and the digit check pass.
        config.dkcSn = token;
        nextToken();
    }

}
