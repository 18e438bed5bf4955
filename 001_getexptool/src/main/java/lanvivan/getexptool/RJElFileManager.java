/*
 * Manages the per-target temporary directory under ./lib. makeTempDirName derives the directory
 * name from the bytes of svpip. deleteDownloadFiles removes only files whose names appear in
 * downloadFiles. deleteTempDirectory does the same and then removes the directory itself, but only
 * if nothing else remains in it.
 */
package lanvivan.getexptool;

import java.io.File;
import java.util.Locale;

public class RJElFileManager {
    private final String[][] downloadFiles;

    private static final String PATH_LIBHOME = "." + File.separator + "lib" + File.separator;


    public RJElFileManager(RJElConfig loaderConfig) {
        this.downloadFiles = loaderConfig.downloadFiles;
    }


    public void deleteTempDirectory(String tempDirName) {
        deleteDownloadFiles(tempDirName);

        File dir = new File(tempDirName);
        File[] list = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory. The directory is also kept
        // when files not in the download list remain.
        if (list != null && list.length == 0) {
            RJElLogger.trace(" delete " + tempDirName);
            dir.delete();
        } else {
            RJElLogger.trace("temporary directory is not empty.");
        }

        return;
    }

    public void deleteDownloadFiles(String tempDirName) {
        File dir = new File(tempDirName);
        File[] list = dir.listFiles();
        if (list == null) {
            RJElLogger.trace("failed to delete temporary directory.");
        } else {

            for(int i=0; i < list.length; i++) {
                File file = list[i];
                String fileName = file.getName();

                for(int j = 0; j < downloadFiles.length; j++) {
                    if (downloadFiles[j][RJElConfig.DLFILE_ELM_FILENAME].equals(fileName)){
                        RJElLogger.trace(" delete " + fileName);
                        // On success the inner search stops. A failed delete is traced and the
                        // scan continues.
                        if (file.delete()) break;
                        RJElLogger.trace(" -> fail to delete " + fileName);
                    }
                }
            }
        }

        return;
    }

    public String makeTempDirName(RJElConfig loaderConfig) {
        byte[] address = loaderConfig.svpip.getAddress();
        StringBuffer strBuf = new StringBuffer();

        for (int i=0; i < address.length; i++) {
            String strAddress = Integer.toHexString(address[i] & 0xff);
            if (strAddress.length() < 2) {
                // add '0'
                strBuf.append('0');
            }
            strBuf.append(strAddress.toUpperCase(Locale.ENGLISH));
        }

        return PATH_LIBHOME + strBuf.toString();
    }

}
