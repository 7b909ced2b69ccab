/*
 * Runs Example as two separate JVMs, a receiver and then a sender, against the daemon on its
 * default port 19999. Both JVMs use this test's class path. The test checks that both files land
 * in the receive folder byte for byte, and that the sender logged a topology.
 */
package example;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

import caltaren.DaemonStandIn;

public class ExampleTest {

	// the example runs against the daemon on its default port, as a user runs it
	@ClassRule
	public static DaemonStandIn daemon = new DaemonStandIn(19999, "stubs/topology.json");

	static Process run(String... args) throws Exception {
		// Reuses this JVM's java binary and class path, so the child runs the compiled
		// example.Example.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "example.Example"));
		command.addAll(Arrays.asList(args));
		// The log is named after the mode, so the check on target/example-send.log reads the
		// sender's output.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/example-" + args[0] + ".log")).start();
	}

	@Test
	public void movesFilesFromOneNodeToAnother() throws Exception {
		String receiverGUID = "1111111111111111111111111111111111111111", senderGUID = "2222222222222222222222222222222222222222";
		Path sent = Files.createTempDirectory("sent"), folder = Files.createTempDirectory("received");
		// 200000 bytes span more than three packets of 64050 data bytes.
		Path first = Files.write(sent.resolve("first"), InterfaceTest.randomBytes(200000));
		Path second = Files.write(sent.resolve("second"), "a short one".getBytes());
		Process receiver = run("receive", receiverGUID, folder.toString());
		try {
			// Lets the receiver register first, since the daemon drops packets addressed to a node
			// that has not registered.
			Thread.sleep(2000);
			Process sender = run("send", senderGUID, receiverGUID, first.toString(), second.toString());
			assertTrue("sender did not end", sender.waitFor(30, TimeUnit.SECONDS));
			// The sender ending does not mean the receiver has written both files yet, so this
			// waits up to 10 s for them.
			for (int i = 0; i < 100 && folder.toFile().list().length < 2; i++)
				Thread.sleep(100);
			assertEquals(2, folder.toFile().list().length);
			for (String name : folder.toFile().list()) {
				byte received[] = Files.readAllBytes(folder.resolve(name));
				// Received files are named by random uuids, so each one is matched by size. 11
				// bytes is "a short one".
				assertArrayEquals(Files.readAllBytes(received.length == 11 ? second : first), received);
			}
			// A set's text starts with "[" while a null one prints "null". This checks that the
			// topology arrived within the sender's 5 s wait.
			assertTrue(new String(Files.readAllBytes(Path.of("target/example-send.log"))).contains("topology: ["));
		} finally {
			// The receiver loops until receive returns null, so it must be killed.
			receiver.destroy();
		}
	}
}
