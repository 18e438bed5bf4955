/*
 * Reads the command file named by cmdFilePath and applies the commands it recognizes to the shared
 * RJElConfig. At present the only command, svpip, resolves a host and stores it in
 * loaderConfig.svpip. load opens the file and hands it to analyze. analyze delegates line scanning
 * to the parent parser and logs any I/O or parse failure, with the current line number, before
 * rethrowing it. The parser dispatches commands through the table from getCommandTable to
 * action_svpip, which reads its operand with the parent's token methods.
 */
package lanvivan.getexptool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;

public class RJElCmdManager extends RJElCmdParser {
	
	private RJElConfig loaderConfig;
	private static final Boolean TRACE_ON = Boolean.TRUE;


	public RJElCmdManager(RJElConfig loaderConfig) {
		this.loaderConfig = loaderConfig;
	}

	
	public void load() throws IOException, 
							  FileNotFoundException, 
							  ParseException {
		
		String commandFile = loaderConfig.cmdFilePath;
		FileInputStream in = null;

		try {
			in = new FileInputStream(commandFile);
		} catch (FileNotFoundException e) {
			// The failure is logged here because the exception is rethrown unchanged and callers
			// only trace it.
			RJElLogger.message(RJElMessage.message(MSG_CmdFileIOError, commandFile));
			throw e;
		}
		
		analyze(in);
		return;
	}
	
	
	//special command table
	private Object[][] commandTable = {{"svpip", TRACE_ON,
												        new CommandAction() {
													        public void actionPerformed() throws ParseException {
														         action_svpip();
												   }
										  }
						               },
	};

	/**
	 * Each row is {name, flag, action}. The parser compares only column 0 with the line's first
	 * identifier and runs the CommandAction in column 2.
	 */
	protected Object[][] getCommandTable() {
		return commandTable;
	}
	
	
	public void analyze(InputStream inputStream) 
									 throws  IOException,    
											 ParseException {
		try {
			super.analyze(inputStream);
		} catch (IOException e) {
			RJElLogger.message(RJElMessage.message(MSG_CmdFileIOError, loaderConfig.cmdFilePath));
			throw e;
		} catch (ParseException e) {
			String cause = e.getMessage();
			if (cause != null) 
				RJElLogger.message(cause + " [line = " + getLineNumber() + "]");
			throw e;
		}

		return;
	}

	
	private void action_svpip() throws ParseException {
		String ipAddress = null;
		char tk = nextToken(".[]:%");
		if (tk == TK_ID || tk == TK_LITERAL) {
			ipAddress = getToken();
		} else {
		    throw RJElMessage.parseException(MSG_MissingHost);
		}
		
		try {
			// A host name may need a lookup here. Failure becomes a ParseException so that analyze
			// logs it with the line number.
			loaderConfig.svpip = InetAddress.getByName(ipAddress);
		} catch (UnknownHostException e) {
			throw RJElMessage.parseException(MSG_UnknownHost, ipAddress);
		}
		RJElLogger.trace("\tipAddress = " + loaderConfig.svpip.getHostAddress());
		
		nextToken();

		return;
	}
		
}
