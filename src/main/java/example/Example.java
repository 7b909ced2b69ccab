package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import caltaren.Topology;

/**
 * Receives files on one node, or sends files from another, through the local Caltaren daemon<br/>
 * receive LOCALGUID FOLDER<br/>
 * send LOCALGUID REMOTEGUID FILE...
 */
public class Example {

	public static final String appId = "example";
	public static final String filesEndpoint = "files01";

	public static void main(String[] args) throws IOException, InterruptedException {
		// receive(0, ...) waits with no time limit and gives null only once the node is closed, so
		// this loop ends only on close.
		Interface intrfc = Interface.getInstance(args[1], appId, 10);
		if (args[0].equals("receive")) {
			Files.createDirectories(Paths.get(args[2]));
			while (true) {
				ReceivedFile file = intrfc.receive(0, filesEndpoint);
				if (file == null)
					break;
				// the uuid comes from the sender: no separator in it may lead out of the folder
				Files.write(Paths.get(args[2], file.getFileUUID().replace('/', '_').replace('\\', '_')), file.getFileArray());
				System.out.println("received " + file.getFileUUID() + " " + file.getFileSIze());
			}
		} else {
			for (int i = 3; i < args.length; i++) {
				byte bytes[] = Files.readAllBytes(Paths.get(args[i]));
				// This keeps the first 12 characters of a random UUID: 8 hex digits, a hyphen and
				// 3 more.
				String uuid = UUID.randomUUID().toString().substring(0, 12);
				intrfc.send(uuid, bytes, bytes.length, "", "file", args[2], 0, "sender1", filesEndpoint, "replies");
				System.out.println("sent " + args[i] + " as " + uuid + " " + bytes.length);
			}
			Topology topology = Topology.getInstance(appId);
			// Waits at most 50 × 100 ms = 5 s for the first topology answer. If none comes, null
			// is printed.
			for (int i = 0; i < 50 && topology.getVertices() == null; i++)
				Thread.sleep(100);
			System.out.println("topology: " + topology.getVertices());
		}
		intrfc.close();
	}
}
