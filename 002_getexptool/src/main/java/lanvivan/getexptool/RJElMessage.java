/*
 * Turns message IDs from RJElMsgID into English text. search scans the table for the ID, and the
 * message overloads fill the {0} and {1} placeholders using MessageFormat. parseException wraps
 * the formatted text in a ParseException whose error offset is always 0.
 */
package lanvivan.getexptool;

import java.text.MessageFormat;
import java.text.ParseException;

/**
 * メッセージを扱うクラス。
 */
public class RJElMessage implements RJElMsgID {
    // {<メッセージID>, <メッセージ内容>}
    private static final String [][] messages = {
        {MSG_CmdFileIOError, "Unable to read command file : {0}"},
        {MSG_MissingCmdFile, "Missing command file"},
        {MSG_MissingSvpip, "Missing ip"},
        {MSG_UnknownHost, "Unknown host : {0}"},
        {MSG_TempDir, "Unable to create temporary directory : {0}"},
        {MSG_ConnectServer, "Unable to connect to the server : host : {0}"},
        {MSG_GetTool, "Unable to get ExportTool from the server : URL=\"{0}\", code=\"{1}\""},
        {MSG_GetTool2, "Unable to get ExportTool from the server : URL=\"{0}\""},
        {MSG_ExecTool, "Unable to execute ExportTool"},
        {MSG_InvalidMode, "Invalid Mode : {0}"},
        {MSG_SameLogPath, "Same log path : {0}"},
        {MSG_Syntax, "Syntax error : \"{0}\""},
        {MSG_Character, "Illegal character : \"{0}\""},
        {MSG_MissingHost, "Missing host name"},
        {MSG_InvalidURL, "Invalid URL : {0}"},
        {MSG_MissingDkcsn, "Missing dkcsn"},
        {MSG_InvalidPort, "Invalid download port : {0}"},
        {"end", "No Message"}
    };

    /**
     * メッセージを作成する。
     *
     * @param id メッセージID
     * @return メッセージ内容
     */
    public static String message(String id) {
        return search(id);
    }

    /**
     * メッセージを作成する。
     *
     * @param id メッセージID
     * @param msg メッセージパラメータ
     * @return メッセージ内容
     */
    public static String message(String id, String msg) {
        // A single argument is wrapped in an array; MSG_UnknownHost with "foo" gives "Unknown host
        // : foo".
        return message(id, new Object[]{msg});
    }

    /**
     * メッセージを作成する。
     *
     * @param id メッセージID
     * @param msgs メッセージパラメータ
     * @return メッセージ内容
     */
    public static String message(String id, Object[] msgs) {
        // Arguments fill placeholders by index: MSG_GetTool with {url, "404"} gives a message
        // ending in code="404". Extra arguments are ignored, and a missing argument leaves its
        // placeholder, such as "{1}", as written.
        return new MessageFormat(search(id)).format(msgs);
    }

    /**
     * パース例外を作成する。
     *
     * @param id メッセージID
     * @return パラメータなしのパース例外
     */
    public static ParseException parseException(String id) {
        // The offset is always 0; RJElCmdManager.analyze adds the line number when it logs the
        // message.
        return new ParseException(message(id), 0);
    }

    /**
     * パース例外を作成する。
     *
     * @param id メッセージID
     * @param msg メッセージパラメータ
     * @return パラメータ付きのパース例外
     */
    public static ParseException parseException(String id, String msg) {
        return new ParseException(message(id, msg), 0);
    }


    /**
     * メッセージを検索する。
     *
     * @param id メッセージID
     * @return メッセージ
     */
    private static String search(String id) {
        // The scan stops at the first match; an unknown or null ID matches no row and falls
        // through to "No Message".
        String message = "No Message";
        for (int i = 0; i < messages.length; i++) {
            if (messages[i][0].equals(id)) {
                message = messages[i][1];
                break;
            }
        }
        return message;
    }
}
