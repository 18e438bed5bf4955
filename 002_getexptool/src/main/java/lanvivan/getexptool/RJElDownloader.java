/*
 * Fetches each file listed in config.downloadFiles over HTTP from config.svpip and writes it into
 * the working directory config.tempDirName. execDownload walks the list, and
 * detectModelAndDownload chooses a model ID. makeFullUrl builds the request URL from host, port,
 * model ID and serial, and downloadFile performs a single GET and copies the body to disk. The
 * model ID found by the first successful download is kept in the model field and reused for every
 * later file. Every error is rethrown, so one failed file stops the whole run.
 */
package lanvivan.getexptool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * SVPからファイルをダウンロードするクラス
 */
public class RJElDownloader implements RJElMsgID {
    private final String HTTP_METHOD_GET = "GET";
    private InetAddress svpip;
    private int port;
    private String dkcSn;
    private String [][] downloadFiles;
    private String path;
    /**
     * Candidate model IDs, tried in this order while the model is still unknown.
     */
    private static final String [] MODELID_ALL = {"20", "40", "60"};
    private static final String DKCID_DEVICEID = "83";
    private static final String DKCID_00 = "00";
    /**
     * Stays null until a download succeeds, then holds the model ID for the rest of one
     * execDownload call.
     */
    private String model = null;
    
    /**
     * コンストラクタ。
     *
     * @param config ツールのコンフィグ
     */
    public RJElDownloader(RJElConfig config) {
        // Values are copied once at construction, so the config must already hold the parsed
        // address, the serial and the working directory name.
        svpip = config.svpip;
        port = config.port;
        dkcSn = config.dkcSn;
        downloadFiles = config.downloadFiles;
        path = config.tempDirName;
    }
    /**
     * SVPからクライアントへダウンロードを実行する。
     *
     * @throws IOException 入出力例外
     * @throws RJElException RJElException
     */
    public void execDownload() throws IOException, RJElException {
        // Reset so that each call detects the model again, starting from the first file.
        model = null;
        for (int i = 0; i < downloadFiles.length; i++) {
            detectModelAndDownload(downloadFiles[i][RJElConfig.DLFILE_ELM_URL], path,
                    downloadFiles[i][RJElConfig.DLFILE_ELM_FILENAME]);
        }
    }
    /**
     * SVPのアドレス、ポート、モデルID、DKCシリアルナンバーからダウンロードURLを作成する。
     * IPv6アドレスの場合はスコープIDを除き[]で囲む。
     */
    private String makeFullUrl(String url, String modelId) {
        StringBuffer sb = new StringBuffer();
        if (svpip instanceof Inet6Address) {
            String ipv6Addr = svpip.getHostAddress();
            // getHostAddress of an IPv6 address can end with "%" and a scope ID; that part is cut
            // off before the address is wrapped in brackets.
            int idx = ipv6Addr.indexOf('%');

            if (idx > -1)
            {
                ipv6Addr = ipv6Addr.substring(0, idx);
            }

            sb.append("http://");
            sb.append("[");
            sb.append(ipv6Addr);
            sb.append("]");
            sb.append(":");
            sb.append(port);
            sb.append(RJElConfig.URL_STORAGE_ROOT);
            sb.append(DKCID_DEVICEID);
            sb.append(modelId);
            sb.append(DKCID_00);
            sb.append(dkcSn);
            sb.append(url);
        } else {
            sb.append("http://");
            sb.append(svpip.getHostAddress());
            sb.append(":");
            sb.append(port);
            sb.append(RJElConfig.URL_STORAGE_ROOT);
            sb.append(DKCID_DEVICEID);
            sb.append(modelId);
            sb.append(DKCID_00);
            sb.append(dkcSn);
            sb.append(url);
        }
        return sb.toString();
    }
    /**
     * SVPのモデルIDを判別し
     * ファイルをダウンロードする。
     * <p>
     * execDownloadメソッドから呼ばれる。
     * モデルIDが未判別の場合は各モデルIDを順に試す。
     *
     * @param url ダウンロードするファイルのURL
     * @param dirPath ダウンロードしたファイルを格納するフォルダのパス
     * @param fileName ダウンロード後のファイル名
     * @throws IOException 入出力例外
     * @throws MalformedURLException URLファイルを開く際の例外
     * @throws RJElException ExportToolをSVPから取得するエラー
     */
    private void detectModelAndDownload(String url, String dirPath, String fileName) throws IOException,
            MalformedURLException, RJElException {
        String fullUrl;
        if (model == null)
        {
            // Only an RJElException, which downloadFile throws for a non-200 status, moves on to
            // the next ID; an IOException such as a failed connection leaves the loop at once. If
            // "20" gets 404 and "40" gets 200, model becomes "40".
            for (int i = 0; i < MODELID_ALL.length; i++)
            {
                fullUrl = makeFullUrl(url, MODELID_ALL[i]);
                try {
                    downloadFile(fullUrl, dirPath, fileName);
                    model = MODELID_ALL[i];
                    return;
                } catch (RJElException e)
                {
                    // 最後のモデルIDの場合のみMSG出力する
                    if (i == MODELID_ALL.length -1)
                    {
                        // Failures for earlier IDs are silent, so only the error for the last ID
                        // is logged before it is rethrown.
                        RJElLogger.message(e.getMessage());
                        throw e;
                    }
                }
            }
        } else {
            // Later files use only the cached model ID, with no fallback to the other IDs.
            fullUrl = makeFullUrl(url, model);
            try
            {
                downloadFile(fullUrl, dirPath, fileName);
                return;
            } catch (RJElException e)
            {
                RJElLogger.message(e.getMessage());
                throw e;
            }
        }
    }
    /**
     * ファイルをダウンロードする。
     * <p>
     * detectModelAndDownloadメソッドから呼ばれる。
     *
     * @param fullUrl ダウンロードするファイルのURL
     * @param dirPath ダウンロードしたファイルを格納するフォルダのパス
     * @param fileName ダウンロード後のファイル名
     * @throws IOException 入出力例外
     * @throws MalformedURLException URLファイルを開く際の例外
     * @throws RJElException ExportToolをSVPから取得するエラー
     */
    private void downloadFile(String fullUrl, String dirPath, String fileName)
            throws IOException, MalformedURLException, RJElException {
        // The stream below is opened with append set to false, so any existing file with this name
        // is replaced.
        File writeFile = new File(dirPath, fileName);
        InputStream bi = null;
        OutputStream bo = null;
        HttpURLConnection con = null;

        RJElLogger.trace("download " + fileName + " from " +
                fullUrl + " to " + writeFile.getAbsolutePath());
        // URLの作成
        URL url = null;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            RJElLogger.message(RJElMessage.message(RJElMsgID.MSG_InvalidURL, fullUrl));
            throw e;
        }
        try {
            // SVPに接続
            int responseCode;
            try {
                con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod(HTTP_METHOD_GET);
                // Redirects are not followed, so a 3xx reply fails the status check below.
                con.setInstanceFollowRedirects(false);
                con.connect();
                responseCode = con.getResponseCode();
            } catch (IOException e) {
                RJElLogger.message(RJElMessage.message(RJElMsgID.MSG_ConnectServer,
                        fullUrl));
                throw e;
            }
            // Any status other than 200 raises an RJElException carrying the URL and the code,
            // which detectModelAndDownload treats as a signal to try the next model ID.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RJElException(RJElMessage.message(RJElMsgID.MSG_GetTool,
                            new Object[] {fullUrl, String.valueOf(responseCode)}));
            }
            try {
                // ToolをSVPより取得し格納先フォルダへ保存する
                bi = new BufferedInputStream(con.getInputStream());
                bo = new BufferedOutputStream(new FileOutputStream(writeFile, false));
                byte[] buf = new byte[512];
                int len;
                // Copies in 512-byte chunks until read returns -1 at the end of the stream.
                while((len = bi.read(buf)) > 0){
                    bo.write(buf, 0, len);
                }
                bo.flush();
            } catch (IOException e) {
                RJElLogger.message(RJElMessage.message(RJElMsgID.MSG_GetTool2, fullUrl));
                throw e;
            } finally {
                // 例外発生に関係なく各ストリームを解放する
                try {
                    if (bi != null) {
                        bi.close();
                    }
                } catch (IOException e) {
                    // A failure to close is only traced, so it does not replace the outcome of the
                    // copy.
                    RJElLogger.trace("InputStream#close fail.");
                }
                try {
                    if (bo != null) {
                        bo.close();
                    }
                } catch (IOException e) {
                    RJElLogger.trace("OutputStream#close fail.");
                }
            }
        } finally {
            if (con != null) {
                // Runs on every path after the connection is opened, including a non-200 status.
                con.disconnect();
            }
        }
        RJElLogger.trace(" -> success.");
    }
}
