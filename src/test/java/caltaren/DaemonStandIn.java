package caltaren;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the daemon stand-in of stubs/ as its own process, as a user starts it
 */
public class DaemonStandIn {

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static Process start(int port, String topologyFile) throws Exception {
		Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/CaltarenDaemon.java", "" + port, topologyFile).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/daemon-stand-in.log"))).start();
		ResillientSocketDaemonConnector.daemonPort = port;
		for (int i = 0; i < 200; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				return daemon;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		daemon.destroy();
		throw new IOException("daemon stand-in did not start on port " + port);
	}
}
