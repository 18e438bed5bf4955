/*
 * Holds the settings shared by the loader classes: constants for the download list and URL paths,
 * plus public fields that RJElMain and RJElCmdManager fill in and RJElDownloader reads.
 */
package lanvivan.getexptool;

import java.net.InetAddress;

/**
 * ToolLoaderのコンフィグレーションを扱うクラス。
 */
public class RJElConfig {
    // ツール格納先URL/フォルダ
    public static final String URL_BASE = "/htdocs/san/";
    public static final String URL_STORAGE_ROOT = "/dev/storage/";
    // 格納ファイル名
    public static final String JAR_EXPORT = "JSanExport.jar";
    public static final String JAR_APISX = "JSanRmiApiSx.jar";
    public static final String JAR_SERVERUX = "JSanRmiServerUx.jar";
    public static final String JAR_SANRMIAPI = "SanRmiApi.jar";
    // 格納ファイル配列の要素名
    public static final int DLFILE_ELM_FILENAME = 0;
    /**
     * Column indexes into each downloadFiles row; the first row gives "JSanExport.jar" at index 0
     * and "/htdocs/san/JSanExport.jar" at index 1.
     */
    public static final int DLFILE_ELM_URL = 1;
    // ダウンロード用ポート
    public int port = PORT_DEFAULT;
    // ダウンロード用ポートのデフォルト値
    public static final int PORT_DEFAULT = 51099;
    // バージョン
    public final String version = "83-00-00";
    // ダウンロードファイルリスト
    // <ファイル名>, <URL>
    public String [][] downloadFiles = {
        {JAR_EXPORT, URL_BASE+JAR_EXPORT},
        {JAR_APISX, URL_BASE+JAR_APISX},
        {JAR_SERVERUX, URL_BASE+JAR_SERVERUX},
        {JAR_SANRMIAPI, URL_BASE+JAR_SANRMIAPI},
    };

    // mode
    public static final int MODE_ALL = 0;
    /**
     * RJElMain maps the el.mode values "all" and "delete" to these two constants.
     */
    public static final int MODE_DELETE = 1;
    public String  cmdFilePath;  // コマンドファイルのパス
    public String  logPath;      // ログの格納先
    public String  logFile;      // ログ出力先ファイル名
    public InetAddress svpip;    // SVPのIPアドレス
    public String dkcSn;         // DKCのシリアルナンバー
    public int mode;             // MODE指定
    public String tempDirName;   // 作業用ディレクトリ名
}
