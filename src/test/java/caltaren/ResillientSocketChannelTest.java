/*
 * Tests ResillientSocketChannel against a daemon process that the DaemonStandIn class rule starts
 * once for the class on a free port. The first test writes to its own GUID, so the frame comes
 * back on the same channel, since the daemon routes by GUID and app. The second test swaps the
 * connector's static daemonPort for a bare server socket, then restores it in finally so later
 * tests reach the daemon again.
 */
package caltaren;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.junit.ClassRule;
import org.junit.Test;

public class ResillientSocketChannelTest {

	static final String GUID = "0987654321098765432109876543210987654321";
	@ClassRule
	public static DaemonStandIn daemon = new DaemonStandIn(0, "stubs/topology.json");

	@Test
	public void readsWhatWasWrittenToItsGuidThenEndsOnClose() throws Exception {
		ResillientSocketChannel channel = ResillientSocketChannel.open(GUID, "channel", new ResillientQosRequirement(10));
		assertTrue(channel.write(ByteBuffer.wrap("hello mesh".getBytes()), GUID));
		ByteBuffer buf = ByteBuffer.allocate(100);
		// 10 is the length of "hello mesh".
		assertEquals(10, channel.read(buf));
		// The test expects read to leave the buffer flipped, so limit marks the end of the 10
		// bytes.
		assertEquals("hello mesh", new String(buf.array(), 0, buf.limit()));

		// A one-element array lets the lambda store its result, because captured locals must be
		// effectively final.
		int read[] = { 0 };
		Thread reader = new Thread(() -> {
			try {
				read[0] = channel.read(ByteBuffer.allocate(100));
			} catch (Exception e) {
			}
		});
		reader.start();
		// Gives the reader time to block in read before close must end it.
		Thread.sleep(300);
		channel.close();
		// The timeout keeps a hung read from hanging the test. read[0] stays 0 if the reader never
		// returned.
		reader.join(5000);
		assertEquals(-1, read[0]);
	}

	@Test(timeout = 10000)
	public void reportsADaemonThatIsGoneOrClosesTheConnection() throws Exception {
		int port = ResillientSocketDaemonConnector.daemonPort;
		try (ServerSocket server = new ServerSocket(0)) {
			ResillientSocketDaemonConnector.daemonPort = server.getLocalPort();
			ResillientSocketChannel channel = ResillientSocketChannel.open(GUID, "closedByDaemon", new ResillientQosRequirement(10));
			// Accepting and closing at once makes the channel see its connection end.
			server.accept().close();
			assertEquals(-1, channel.read(ByteBuffer.allocate(100)));
			channel.close();
			// With nothing listening on the port any more, the next connection cannot be made.
			server.close();
			ResillientSocketChannel noDaemon = ResillientSocketChannel.open(GUID, "noDaemon", new ResillientQosRequirement(10));
			assertThrows(IOException.class, () -> noDaemon.write(ByteBuffer.wrap("hello".getBytes()), GUID));
		} finally {
			ResillientSocketDaemonConnector.daemonPort = port;
		}
	}
}
