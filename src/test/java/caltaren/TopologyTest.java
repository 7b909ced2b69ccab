/*
 * Tests Topology's graph and shortest paths against target/topology-test.json, which the daemon
 * process reads afresh at each topology request. Each test writes the file, opens a channel as
 * node A under its own app id, and gets the Topology for that app id. Topology fills in
 * asynchronously, so tests poll with waitForVertex before asserting. The expected weights treat
 * each edge as 1 divided by its link quality.
 */
package caltaren;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.ClassRule;
import org.junit.Test;

public class TopologyTest {

	/**
	 * Four GUIDs of 40 characters each, the size of the daemon's address field.
	 */
	static final String A = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", B = A.replace('a', 'b'), C = A.replace('a', 'c'), D = A.replace('a', 'd');
	// read by the stand-in at each request: each test writes it before opening its node
	static Path topologyFile = Paths.get("target/topology-test.json");

	@ClassRule
	public static DaemonStandIn daemon = new DaemonStandIn(0, topologyFile.toString());

	static void writeTopology(String... edges) throws Exception {
		StringBuilder json = new StringBuilder("{\"routes\":[],\"topology\":[");
		// Edges come in triples of last hop, destination and quality. The quality goes in unquoted
		// as a number, so (A, B, "0.5") becomes
		// {"lastHopIP":"aaa…","destinationIP":"bbb…","linkQuality":0.5}.
		for (int i = 0; i < edges.length; i += 3)
			json.append(i == 0 ? "" : ",").append("{\"lastHopIP\":\"" + edges[i] + "\",\"destinationIP\":\"" + edges[i + 1] + "\",\"linkQuality\":" + edges[i + 2] + "}");
		Files.write(topologyFile, json.append("]}").toString().getBytes());
	}

	static void waitForVertex(Topology topology, String vertex, int seconds) throws InterruptedException {
		// Polls every 100 ms up to seconds*10 times. It returns quietly on timeout, so the asserts
		// that follow report the failure.
		for (int i = 0; i < seconds * 10 && (topology.getVertices() == null || !topology.getVertices().contains(vertex)); i++)
			Thread.sleep(100);
	}

	@Test
	public void answersShortestPathsWeightedByLinkQuality() throws Exception {
		// Weights: A-B 2, B-C 1, A-C 4.
		writeTopology(A, B, "0.5", B, C, "1.0", A, C, "0.25");
		ResillientSocketChannel channel = ResillientSocketChannel.open(A, "paths", new ResillientQosRequirement(10));
		Topology topology = Topology.getInstance("paths");
		waitForVertex(topology, C, 10);
		assertEquals(new HashSet<>(Arrays.asList(A, B, C)), topology.getVertices());
		// One edge is expected for each written entry.
		assertEquals(3, topology.getTopology().edgeSet().size());
		// A-B-C weighs 1/0.5 + 1/1.0, less than the direct 1/0.25
		assertEquals(Arrays.asList(A, B, C), topology.getShortestPath(A, C).getVertexList());
		// 2 + 1 over A-B-C.
		assertEquals(3.0, topology.getShortestPathWeight(A, C), 1e-9);
		// D is in no edge, so there is no path and the weight is infinite.
		assertNull(topology.getShortestPath(A, D));
		assertEquals(Double.POSITIVE_INFINITY, topology.getShortestPathWeight(A, D), 0);
		channel.close();
	}

	@Test
	public void fetchesTheTopologyAgainAfterAnInterval() throws Exception {
		writeTopology(A, B, "1.0");
		ResillientSocketChannel channel = ResillientSocketChannel.open(A, "refetch", new ResillientQosRequirement(10));
		Topology topology = Topology.getInstance("refetch");
		waitForVertex(topology, B, 10);
		// Adds B-D with weight 1/0.5 = 2, which the Topology only sees at its next request.
		writeTopology(A, B, "1.0", B, D, "0.5");
		// the next request goes out one minute after the first
		waitForVertex(topology, D, 75);
		// A-B costs 1/1.0 = 1, plus 2 for B-D, giving 3.
		assertEquals(3.0, topology.getShortestPathWeight(A, D), 1e-9);
		channel.close();
	}
}
