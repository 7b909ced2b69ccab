/*
 * Stand-in for the Caltaren daemon, which is not part of this repo. It is not the daemon: it knows
 * no mesh, it only serves the nodes that connect to it on this machine.
 * Run: java stubs/CaltarenDaemon.java [port] [topology file]   (defaults: 19999, stubs/topology.json)
 * Frames: 8-byte little-endian length L, then L bytes: command (1), address (40), ttl (8), payload length (4), payload.
 * 'r' registers the connection as the node named by the address, running the app named by the payload;
 * 't' is answered with a 't' frame carrying the topology file;
 * 's' is handed to the node named by the address with the sender's app, the address becoming the sender's GUID.
 */
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CaltarenDaemon {

	private static Map<String, Node> nodes = new ConcurrentHashMap<String, Node>();

	private static class Node {
		SocketChannel sc;
		String guid, app;

		Node(SocketChannel sc) {
			this.sc = sc;
		}

		synchronized void send(ByteBuffer frame) {
			try {
				while (frame.hasRemaining())
					sc.write(frame);
			} catch (IOException e) {
				System.out.println("could not send to " + guid + ": " + e);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 19999;
		String topologyFile = args.length > 1 ? args[1] : "stubs/topology.json";
		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress("localhost", port));
		System.out.println("caltaren daemon stand-in listening on port " + port);
		while (true) {
			Node node = new Node(server.accept());
			new Thread(() -> serve(node, topologyFile)).start();
		}
	}

	private static ByteBuffer read(SocketChannel sc, int size) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		while (buf.hasRemaining())
			if (sc.read(buf) < 0)
				throw new EOFException();
		buf.flip();
		return buf;
	}

	private static void serve(Node node, String topologyFile) {
		try {
			while (true) {
				ByteBuffer frame = read(node.sc, 8);
				frame = read(node.sc, (int) frame.getLong());
				char cmd = (char) frame.get();
				byte addr[] = new byte[40];
				frame.get(addr);
				frame.getLong();
				byte payload[] = new byte[frame.getInt()];
				frame.get(payload);
				frame.rewind();
				String guid = new String(addr);
				if (cmd == 'r') {
					node.guid = guid;
					node.app = new String(payload);
					nodes.put(node.guid + "/" + node.app, node);
					System.out.println("registered " + node.guid + " app " + node.app);
				} else if (cmd == 't') {
					byte topology[] = Files.readAllBytes(Paths.get(topologyFile));
					ByteBuffer answer = ByteBuffer.allocate(8 + 53 + topology.length).order(ByteOrder.LITTLE_ENDIAN);
					answer.putLong(53 + topology.length).put((byte) 't').put(addr).putLong(0).putInt(topology.length).put(topology);
					answer.flip();
					node.send(answer);
				} else if (cmd == 's') {
					Node to = nodes.get(guid + "/" + node.app);
					if (to == null) {
						System.out.println("no node " + guid + " with app " + node.app + ": packet dropped");
						continue;
					}
					ByteBuffer out = ByteBuffer.allocate(8 + frame.limit()).order(ByteOrder.LITTLE_ENDIAN);
					out.putLong(frame.limit()).put(frame);
					out.position(9);
					out.put(node.guid.getBytes());
					out.rewind();
					to.send(out);
				}
			}
		} catch (IOException e) {
			System.out.println("connection of " + node.guid + " ended: " + e);
		} finally {
			if (node.guid != null)
				nodes.remove(node.guid + "/" + node.app, node);
		}
	}
}
