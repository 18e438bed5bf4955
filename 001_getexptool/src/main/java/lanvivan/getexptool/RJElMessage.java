/*
 * Looks up English message templates by ID and formats them with java.text.MessageFormat,
 * substituting {0}, {1} placeholders with the caller's arguments. The parseException helpers wrap
 * the formatted text in a ParseException whose error offset is always 0. Lookup is a linear scan
 * of a fixed table, and an unmatched ID yields "No Message".
 */
package lanvivan.getexptool;

import java.text.MessageFormat;
import java.text.ParseException;

public class RJElMessage implements RJElMsgID {

	/**
	 * Each row pairs an ID from RJElMsgID with its pattern. The patterns contain no single quotes,
	 * which MessageFormat would treat as escapes.
	 */
	private static final String[][] messages =
	{{MSG_CmdFileIOError, 			"Unable to read command file : {0}"},
	 {MSG_MissingCmdFile, 			"Missing command file"}, 
	 {MSG_MissingSvpip,				"Missing svpip"},
	 {MSG_UnknownHost,				"Unknown host : {0}"},
	 {MSG_TempDir,					"Unable to create temporary directory : {0}"},
	 {MSG_ConnectServer,			"Unable to connect to the server : host : {0}"},
	 {MSG_GetTool,					"Unable to get ExportTool from the server : URL=\"{0}\", code=\"{1}\""},
	 {MSG_GetTool2,					"Unable to get ExportTool from the server : URL=\"{0}\""},
	 {MSG_ExecTool,					"Unable to execute ExportTool"},
	 {MSG_InvalidMode,				"Invalid Mode : {0}"},
	 {MSG_SameLogPath,				"Same log path : {0}"},
	 {MSG_Syntax,					"Syntax error : \"{0}\""},
	 {MSG_Character,				"Illegal character : \"{0}\""},
	 {MSG_MissingHost,				"Missing host name"},
	 {MSG_InvalidURL,				"Invalid URL : {0}"},
	 {"end", 						"No Message"}
	};
	
	public static String message(String id) {
		return search(id);
	}
	
	public static String message(String id, String msg1) {
		return message(id, new Object[]{msg1});
	}
	
	/**
	 * Example: message(MSG_UnknownHost, "foo") finds "Unknown host : {0}" and returns "Unknown
	 * host : foo". Placeholders with no matching array element stay in the text unchanged.
	 */
	public static String message(String id, Object[] msg1) {
		return new MessageFormat(search(id)).format(msg1);
	}
	
	public static ParseException parseException(String id) {
		return new ParseException(message(id), 0);
	}
	
	public static ParseException parseException(String id, String msg1) {
		return new ParseException(message(id, msg1), 0);
	}
	
	private static String search(String id) {
		String result = "No Message";
		
		for (int i = 0; i < messages.length; i++) {
			// The comparison is called on the table key, so a null id matches nothing and falls
			// through to "No Message"; the first matching row wins.
			if (messages[i][0].equals(id)) {
				result = messages[i][1];
				break;
			}
		}
		
		return result;
	}
}
