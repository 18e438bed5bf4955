/*
 * Fetches every file listed in downloadFiles by HTTP GET from svpip and port into the temporary
 * directory. The constructor copies host, port, list and target path from the config, so svpip and
 * tempDirName must be set before construction. execDownload builds each URL with makeFullUrl and
 * calls downloadFile in list order. The first failure propagates, and later files are not fetched.
 * Each failure is reported through RJElLogger.message before its exception is rethrown, so callers
 * only need to trace.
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

public class RJElDownloader
       implements RJElMsgID {

    private final String HTTP_METHOD_GET = "GET";

    private InetAddress svpip;
    private int port;
    private String[][] downloadFiles;
    private String path;


    public RJElDownloader(RJElConfig loaderConfig) {
        this.svpip = loaderConfig.svpip;
        this.port = loaderConfig.port;
        this.downloadFiles = loaderConfig.downloadFiles;
        // If tempDirName were null, new File(null, name) would resolve each file against the
        // working directory.
        this.path = loaderConfig.tempDirName;
    }




    public void execDownload() throws IOException,
                                      RJElException {

        for(int i = 0; i < downloadFiles.length; i++) {
            downloadFile(makeFullUrl(downloadFiles[i][RJElConfig.DLFILE_ELM_URL]),
                         this.path,
                         downloadFiles[i][RJElConfig.DLFILE_ELM_FILENAME]);
        }

        return;
    }

    private String makeFullUrl(String url) {
        StringBuffer fullUrl = new StringBuffer();

        if (svpip instanceof Inet6Address) {
            // if ipv6, change url to format [IP]

            String address = svpip.getHostAddress();

            // A scope suffix such as %eth0 is dropped, because a raw % is not allowed in the URL
            // host part.
            int index = address.indexOf('%');
            if (index > -1) {
                address = address.substring(0, index);
            }

            fullUrl.append("http://[").append(address).append("]:").append(port).append(url);

        } else {

            fullUrl.append("http://").append(svpip.getHostAddress()).append(":").append(port).append(url);

        }

        return fullUrl.toString();
    }


    private void downloadFile(String url,
                              String path,
                              String fileName
                              )
                      throws IOException,
                             MalformedURLException,
                             RJElException {

        // The target is the list's file name inside the temporary directory.
        File downFile = new File(path, fileName);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection httpUrlConnection = null;

        RJElLogger.trace("download " + fileName + " from " + url + " to " + downFile.getAbsolutePath());

        // MalformedURLException: format of url error
        URL downloadURL = null;
        try {
          downloadURL = new URL(url);
        } catch (MalformedURLException e) {
            RJElLogger.message(RJElMessage.message(MSG_InvalidURL, url));
            throw e;
        }


        try {
            // IOException: can not connect target
            int responseCode;
            try {
                httpUrlConnection = (HttpURLConnection)downloadURL.openConnection();
                httpUrlConnection.setRequestMethod(HTTP_METHOD_GET);
                // Redirects are not followed, so a 3xx response falls into the non-200 branch and
                // fails the run.
                httpUrlConnection.setInstanceFollowRedirects(false);
                httpUrlConnection.connect();
                // getResponseCode may itself throw when the server is unreachable. That case is
                // reported as a connection error.
                responseCode = httpUrlConnection.getResponseCode();
            } catch (IOException e) {
                RJElLogger.message(RJElMessage.message(MSG_ConnectServer, url));
                throw e;
            }

            // HttpURLConnection#response
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 200

                try {
                    //download

                    inputStream  = new BufferedInputStream(httpUrlConnection.getInputStream());
                    // Opened with append set to false, so an existing file of the same name is
                    // overwritten.
                    outputStream = new BufferedOutputStream(new FileOutputStream(downFile, false));

                    int len;
                    byte[] buf = new byte[512];
                    // read returns -1 at end of stream. It returns 0 only for an empty buffer,
                    // which the 512-byte buffer rules out.
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                    // The flush is inside the try, so a write error during flush is reported as a
                    // download failure and not lost in close.
                    outputStream.flush();

                } catch (IOException e) {
                    RJElLogger.message(RJElMessage.message(MSG_GetTool2, url));
                    throw e;
                } finally {
                    // IOException: already close file and can not try close again.
                    try{
                        // Close failures are only traced, so they never replace an exception
                        // already propagating.
                        if (inputStream != null) inputStream.close();
                    } catch (IOException e){
                        RJElLogger.trace("InputStream#close fail.");
                    }
                    try{
                        if (outputStream != null) outputStream.close();
                    } catch (IOException e){
                        RJElLogger.trace("OutputStream#close fail.");
                    }
                }

            } else {
                // other than 200
                String msg = RJElMessage.message(MSG_GetTool, new Object[] {url, String.valueOf(responseCode)});
                RJElLogger.message(msg);
                // The exception carries the already logged message, so callers need not log it
                // again.
                throw new RJElException(msg);
            }

        } finally {
            // Runs after success, a non-200 response and an I/O failure alike.
            if (httpUrlConnection != null) httpUrlConnection.disconnect();
        }

        RJElLogger.trace(" -> success.");

        return;
    }

}
