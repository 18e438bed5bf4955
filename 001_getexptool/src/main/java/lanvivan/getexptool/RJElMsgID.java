/*
 * Defines the message IDs as string constants, which classes implementing this interface, such as
 * RJElMessage and RJElToolExecutor, use unqualified. Each value is looked up as a key in
 * RJElMessage's table, so a new ID needs a matching row there or it formats as "No Message".
 */
package lanvivan.getexptool;

public interface RJElMsgID {
	public static final String MSG_CmdFileIOError			= "MSG000";

	public static final String MSG_MissingCmdFile			= "MSG001";

	public static final String MSG_MissingSvpip				= "MSG002";

	public static final String MSG_UnknownHost				= "MSG003";

	public static final String MSG_TempDir					= "MSG004";

	public static final String MSG_ConnectServer			= "MSG005";

	public static final String MSG_GetTool					= "MSG006";

	public static final String MSG_GetTool2					= "MSG007";

	public static final String MSG_ExecTool					= "MSG008";

	public static final String MSG_InvalidMode				= "MSG009";
	
	public static final String MSG_SameLogPath				= "MSG010";
	
	public static final String MSG_Syntax					= "MSG011";

	public static final String MSG_Character				= "MSG012";

	public static final String MSG_MissingHost			= "MSG013";
	
	public static final String MSG_InvalidURL			= "MSG014";
}
