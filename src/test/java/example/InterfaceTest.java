/*
 * Tests Interface send and receive, per-endpoint delivery, FileTracker reassembly and close, with
 * a daemon process on a free port. Each test uses its own app id and sends to its own GUID, so the
 * daemon hands packets back to the same node. randomBytes is seeded by its size, so tests can
 * regenerate expected content instead of keeping it. Every endpoint name used is seven characters
 * long.
 */
package example;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.ClassRule;
import org.junit.Test;

import caltaren.DaemonStandIn;
import caltaren.FileTracker;
import caltaren.ResillientQosRequirement;
import caltaren.ResillientSocketChannel;
import caltaren.Topology;

public class InterfaceTest {

	static final String GUID = "1234567890123456789012345678901234567890";
	@ClassRule
	public static DaemonStandIn daemon = new DaemonStandIn(0, "stubs/topology.json");

	static byte[] randomBytes(int size) {
		byte bytes[] = new byte[size];
		// Same size, same seed, same bytes: randomBytes(1000) twice gives equal arrays, which the
		// receive test relies on.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	@Test
	public void opensOneNodePerAppId() throws Exception {
		Interface node = Interface.getInstance(GUID, "open", 10);
		// The same GUID and app id must return the very same node.
		assertSame(node, Interface.getInstance(GUID, "open", 10));
		assertNotNull(Topology.getInstance("open"));
		node.close();
	}

	@Test
	public void sendsAFileInPacketsAndGetsItBackWhole() throws Exception {
		Interface node = Interface.getInstance(GUID, "send", 10);
		// a little over two packets of 64050 data bytes
		byte sent[] = randomBytes(2 * 64050 + 30);
		// Goes to the node's own GUID, to be received at "recvEnd" with "replyEn" carried along.
		assertTrue(node.send("short", sent, sent.length, ".bin", "file", GUID, 0, "sendEnd", "recvEnd", "replyEn"));
		ReceivedFile file = node.receive(10000, "recvEnd");
		// The five-character uuid "short" is expected back 12 characters long.
		assertEquals(12, file.getFileUUID().length());
		assertEquals(sent.length, file.getFileSIze());
		assertArrayEquals(sent, file.getFileArray());
		assertEquals("replyEn", file.getReplyEndpoint());
		node.close();
	}

	@Test
	public void receiveTimesOutOrWaitsForAFile() throws Exception {
		Interface node = Interface.getInstance(GUID, "receive", 10);
		// A 300 ms wait with nothing sent gives null. A timeout of 0 waits with no limit.
		assertNull(node.receive(300, "recvEnd"));
		// Sends from another thread while this one blocks in receive(0).
		new Thread(() -> node.send("uuid00000001", randomBytes(1000), 1000, ".bin", "file", GUID, 0, "sendEnd", "recvEnd", "replyEn")).start();
		ReceivedFile file = node.receive(0, "recvEnd");
		assertEquals("uuid00000001", file.getFileUUID());
		assertArrayEquals(randomBytes(1000), file.getFileArray());
		node.close();
	}

	@Test
	public void receivesAgainAfterAShortPacketAndAUuidSentTwice() throws Exception {
		Interface node = Interface.getInstance(GUID, "again", 10);
		// A raw 2-byte write under the same app reaches the node as a short packet. The loop then
		// checks the node still receives, including the same uuid sent a second time.
		ResillientSocketChannel.open(GUID, "again", new ResillientQosRequirement(10)).write(ByteBuffer.wrap("hi".getBytes()), GUID);
		for (int i = 0; i < 2; i++) {
			node.send("uuid00000001", randomBytes(1000), 1000, ".bin", "file", GUID, 0, "sendEnd", "recvEnd", "replyEn");
			assertNotNull(node.receive(5000, "recvEnd"));
		}
		node.close();
	}

	@Test
	public void trackerPutsPacketsThatArriveOutOfOrderInPlace() throws Exception {
		// The missing list shows this tracker holds three packets, indexed 0 to 2.
		FileTracker file = new FileTracker("uuid00000001", 3, 3);
		file.createAPacketAndPush(2, new byte[] { 2 }, true, 1, "");
		file.createAPacketAndPush(0, new byte[] { 0 }, true, 1, "");
		// Each missing index is listed with a leading space. Packets 2 and 0 are in, so only 1 is
		// missing.
		assertEquals(" 1", file.getWhichAreTheYetMissingPackets());
		assertEquals(0, file.getDataFromAPacket(0)[0]);
		assertEquals(2, file.getDataFromAPacket(2)[0]);
	}

	@Test
	public void deletedEndpointLosesItsFiles() throws Exception {
		Interface node = Interface.getInstance(GUID, "delete", 10);
		node.send("uuid00000001", randomBytes(10), 10, ".bin", "file", GUID, 0, "sendEnd", "dropped", "replyEn");
		node.send("uuid00000002", randomBytes(10), 10, ".bin", "file", GUID, 0, "sendEnd", "kept000", "replyEn");
		// files arrive in order: once the second is in, the first is waiting at its endpoint
		assertNotNull(node.receive(10000, "kept000"));
		// The queued file for "dropped" must go with its endpoint.
		node.deleteEndpoint("dropped");
		assertNull(node.receive(300, "dropped"));
		node.close();
	}

	@Test
	public void closeEndsAWaitingReceive() throws Exception {
		Interface node = Interface.getInstance(GUID, "close", 10);
		// got starts non-null, so the null check proves receive really returned null rather than
		// never assigning.
		ReceivedFile got[] = { new ReceivedFile() };
		Thread receiver = new Thread(() -> {
			try {
				got[0] = node.receive(0, "recvEnd");
			} catch (InterruptedException e) {
			}
		});
		receiver.start();
		Thread.sleep(300);
		// Closing the node must wake the receive blocked with no timeout.
		node.close();
		receiver.join(5000);
		// A reader still alive after 5 s means close did not end the wait.
		assertFalse(receiver.isAlive());
		assertNull(got[0]);
	}
}
