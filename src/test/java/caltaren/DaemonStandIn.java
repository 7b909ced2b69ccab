package caltaren;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * Runs the daemon stand-in of stubs/ as its own process, as a user starts it, and points the library at it
 */
public class DaemonStandIn extends ExternalResource {

	private int port;
	private String topologyFile;
	private Process daemon;

	/**
	 * @param port - the port to serve on, 0 for a free one
	 * @param topologyFile - the file that topology requests are answered from
	 */
	public DaemonStandIn(int port, String topologyFile) {
		this.port = port;
		this.topologyFile = topologyFile;
	}

	@Override
	protected void before() throws Throwable {
		if (port == 0) {
			// Binding port 0 makes the OS pick a free port. The socket is closed again so the
			// daemon process can bind that port itself.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
		}
		daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/CaltarenDaemon.java", "" + port, topologyFile).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/daemon-stand-in.log"))).start();
		// This field is static, so every test in this JVM connects to this process from here on.
		ResillientSocketDaemonConnector.daemonPort = port;
		// Starting from a source file compiles it first, so this allows up to 200 × 100 ms = 20 s
		// before giving up.
		for (int i = 0; i < 200; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		daemon.destroy();
		throw new IOException("daemon stand-in did not start on port " + port);
	}

	@Override
	protected void after() {
		daemon.destroy();
	}
}
