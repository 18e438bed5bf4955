/*
 * Launches a separate JVM running lanvivan.getmondat.RJMdMain and waits for it to finish. The
 * constructor builds the classpath from the downloaded files in the temporary directory, and a
 * list of -D/-Xmx options copied from this JVM's system properties. execTool then starts the
 * child, copies its merged output to System.out and System.in to its input, and returns its exit
 * code. The object also registers itself as a shutdown hook that destroys the child if this JVM
 * exits while the child is still running.
 */
package lanvivan.getexptool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class RJElToolExecutor extends Thread implements RJElMsgID {
	private RJElConfig config;
	private String libPath;
	private List properties;

	/**
	 * Passed to the child as -Xmx. The default 536870912 is 512 × 1024 × 1024 bytes, i.e. 512 MiB.
	 */
	private static final String PROPERTY_HEAPSIZE = "el.tool.Xmx";
    private static final String PROPERTY_DEFAULT_HEAPSIZE = "536870912";
	private static final String PROPERTY_PROXY_HOST = "http.proxyHost";
	private static final String PROPERTY_PROXY_PORT = "http.proxyPort";
	private static final String PROPERTY_PREFIX_TOOL = "md.";
	private static final String PROPERTY_TOOL_LOGPATH = "md.logpath";
	private static final String PROPERTY_LOADER_LOGPATH = "el.logpath";
    
	/**
	 * Non-null only while execTool is running the child, which lets the shutdown hook tell whether
	 * there is a process to kill.
	 */
	private Process toolProcess = null; 

	public RJElToolExecutor(RJElConfig c) {
		config = c;
		setupLibPath(config);
		setupProperties();
	}
	
	// Runs as a shutdown hook: kills the tool process if it is still running.
	public void run() {
		if (toolProcess != null) {
			RJElLogger.trace("Destroy ExportTool Process");
			toolProcess.destroy();
		}
	}

	public int execTool() throws IOException {
		// Registered before the process starts so an exit during the run still destroys it. The
		// hook is never removed; after a normal finish it runs at exit and does nothing, because
		// toolProcess has been reset to null.
		Runtime.getRuntime().addShutdownHook(this);
		
	    ArrayList commands = new ArrayList();
	    commands.add("java");
	    commands.add("-classpath");
	    commands.add(libPath);
	    commands.addAll(properties);
	    // The main class must come after the JVM options, or they would be passed to the program
	    // instead of the JVM.
	    commands.add("lanvivan.getmondat.RJMdMain");
	    
		ProcessBuilder builder = new ProcessBuilder(commands);
		
		List cmdList = builder.command(); 
		StringBuffer buf = new StringBuffer();
		buf.append("command=");
		for (int i = 0 ; i < cmdList.size(); i++) {
			buf.append(cmdList.get(i)).append(" ");
		}
		RJElLogger.trace(buf.toString());

		// Merging stderr into stdout lets one thread drain both, so the child cannot block on a
		// full, unread error pipe.
		builder.redirectErrorStream(true);
		
		InputStream is = null;
		OutputStream os = null;
		int result;		
		RJElLogger.trace("start Export Tool-------------------.");
		
		try {
		    toolProcess = builder.start();

			is = toolProcess.getInputStream();
			os = toolProcess.getOutputStream();
			
			RedirectThread redirectOut = new RedirectThread(this, is, System.out);
			redirectOut.start();

			RedirectThread redirectIn = new RedirectThread(this, System.in, os);
			// Reading System.in can block forever, so this thread is a daemon that is never joined
			// and cannot keep the JVM alive.
			redirectIn.setDaemon(true);
			redirectIn.start();

			try {
		    	toolProcess.waitFor();
		    	// Joining ensures all remaining output is copied before returning.
		    	redirectOut.join();
			} catch (InterruptedException e) {
				
			}
	  } catch (IOException e) {
 		  RJElLogger.message(RJElMessage.message(MSG_ExecTool));
		  throw e;

	  } finally {
		  try {
		  	if (is != null)	is.close();
		  	if (os != null) os.close();					
		  } catch (IOException e) {
			RJElLogger.trace("IOException in close");
		  }
	  }

	  RJElLogger.trace("finish Export Tool-------------------.");

      result = toolProcess.exitValue();
	  RJElLogger.trace(" exit code=" + result);
	  // Cleared so the shutdown hook does not act on a finished process.
	  toolProcess = null;
	  return result;
    } 
    
	private void setupLibPath(RJElConfig config) {
		StringBuffer buf = new StringBuffer();
		String pathSep = System.getProperty("path.separator");
		
		// Example with a "/" separator and a ":" path separator: tempDirName "/tmp/t" and files
		// a.jar and b.jar give "/tmp/t/a.jar:/tmp/t/b.jar".
		for (int i = 0; i < config.downloadFiles.length; i++) {
			if (i > 0) buf.append(pathSep);
			buf.append(config.tempDirName).append(File.separator).append(config.downloadFiles[i][RJElConfig.DLFILE_ELM_FILENAME]);
		}
		this.libPath = buf.toString();
		return;
	}

	private void setupProperties() {
		properties = new ArrayList();

		String heapSize = System.getProperty(PROPERTY_HEAPSIZE, PROPERTY_DEFAULT_HEAPSIZE);
		properties.add("-Xmx" + heapSize);

		// md.logpath takes precedence, with el.logpath as the fallback; either one reaches the
		// child under the name md.logpath.
		String logPath = System.getProperty(PROPERTY_TOOL_LOGPATH);
		if (logPath == null) {
			logPath = System.getProperty(PROPERTY_LOADER_LOGPATH);
		}
		if (logPath != null) {
			properties.add(getPropertyLine(PROPERTY_TOOL_LOGPATH, logPath));
		}

		Enumeration propNames = System.getProperties().keys();
		while (propNames.hasMoreElements()) {
			String key = (String)propNames.nextElement();
			// The md.logpath key is skipped here only when config.logPath is set; otherwise a set
			// md.logpath is passed again with the same value.
			if (key.equals(PROPERTY_TOOL_LOGPATH) && config.logPath != null)	continue;
			// Only properties prefixed with "md." are forwarded; for example, md.x=1 becomes
			// "-Dmd.x=1".
			if (! key.startsWith(PROPERTY_PREFIX_TOOL))		continue;
			String val = System.getProperty(key);
			properties.add(getPropertyLine(key, val));
		}

		String proxyHost = System.getProperty(PROPERTY_PROXY_HOST);
		if (proxyHost != null) {
			properties.add(getPropertyLine(PROPERTY_PROXY_HOST, proxyHost));
		}

		String proxyPort = System.getProperty(PROPERTY_PROXY_PORT);
		if (proxyPort != null) {
			properties.add(getPropertyLine(PROPERTY_PROXY_PORT, proxyPort));
		}
	}

	/**
	 * No quoting is needed: ProcessBuilder passes each list element as a single argument, even
	 * when the value contains spaces.
	 */
	private String getPropertyLine(String key, String val) {
		StringBuffer buf = new StringBuffer();
		buf.append("-D").append(key).append("=").append(val);
		return buf.toString();
	}

	// Copies everything read from one stream to the other until end of stream.
	static class RedirectThread extends Thread {
		private InputStream in;	private OutputStream out;
		
		private static final int BUFFER_SIZE = 512;
		
		private final RJElToolExecutor executor;
		
		public RedirectThread(RJElToolExecutor executor, InputStream in, OutputStream out) {
			this.executor = executor;
			this.in = in; this.out = out;
		}

		public void run() {
			try {
				byte buf[] = new byte[BUFFER_SIZE];
				int length = -1;
				// read returns -1 at end of stream, which ends the copy. Each chunk is flushed so
				// the child's output appears without delay.
				while ((length = in.read(buf)) > -1) {
					out.write(buf, 0, length);
					out.flush();
				}
			} catch (IOException e) {
				RJElLogger.message("IOException in redirect thread.");
			}
		}
	}
}
