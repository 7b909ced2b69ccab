/*
 * Keeps one Topology per application ID, each a thread that asks the daemon connector for the
 * network topology every interval, sending a new request only after inputTopology has delivered
 * the reply to the previous one. Each reply is parsed from JSON into a directed weighted
 * multigraph whose edge weights come from link quality, and Dijkstra shortest-path queries are
 * answered on it. The graph and its Dijkstra object are static, so the latest reply for any
 * application replaces them for every instance.
 */
package caltaren;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.DirectedWeightedMultigraph;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topology extends Thread {

	private int topologyFetchInterval;
	private long lastRequestedTime;
	private boolean lastFetchReturned = true;
	private boolean isTerminated = false;
	private Thread topologyThread;
	private String appID;
	private long ttl;
	private String localGUID;
	private ResillientSocketDaemonConnector connector;

	private static DijkstraShortestPath dij;
	private static Graph topologyGraph;

	private static Map<String, Topology> appidToTopologyObj = new HashMap<String, Topology>();

	/**
	 * If the appid is already registered, the existing instance is returned and the new arguments
	 * are ignored; the thread is not started here.
	 */
	public static Topology createInstance(int minutes, String appid, long ttl,
			String localguid, ResillientSocketDaemonConnector connector) {
		if (appidToTopologyObj.containsKey(appid)) {
			return appidToTopologyObj.get(appid);
		}
		appidToTopologyObj.put(appid, new Topology(minutes, appid, ttl,
				localguid, connector));
		return appidToTopologyObj.get(appid);
	}

	@SuppressWarnings("unchecked")
	public static <T> Topology getInstance(String appID) {
		if (appidToTopologyObj.containsKey(appID)) {
			return appidToTopologyObj.get(appID);
		} else
			return null;
	}

	private Topology(int minutes, String appid, long ttl, String localguid,
			ResillientSocketDaemonConnector connector) {
		// Minutes are converted to milliseconds for sleep, so 5 minutes gives 300000.
		this.topologyFetchInterval = minutes * 60 * 1000;
		this.appID = appid;
		this.ttl = ttl;
		this.localGUID = localguid;
		this.connector = connector;
	}

	public void run() {
		try {
			while (!this.isTerminated) {
				// A request is skipped while the previous one is unanswered, so a slow daemon
				// never has more than one outstanding request from this thread.
				if (this.lastFetchReturned) {
					this.connector.sendTopologyRequest(this.appID,
							new ResillientSocketAddressGUID(this.localGUID, "")
							);
					synchronized (this) {
						this.lastFetchReturned = false;
					}
				}
				// An IOException from sending or an interrupt from terminate ends the loop
				// silently.
				sleep(this.topologyFetchInterval);
			}
		} catch (IOException | InterruptedException e) {

		}
	}

	public void inputTopology(String topologyStr) {
		System.out.println("new topology fetched : " + topologyStr);
		prepareGraph(topologyStr);
		synchronized (this) {
			this.lastFetchReturned = true;
		}
	}

	/**
	 * Any parse or graph error is swallowed, leaving the previous graph and Dijkstra object in
	 * place, while lastRequestedTime is still updated.
	 */
	private void prepareGraph(String topologyStr) {
		try {
			JSONObject topologyJSON = new JSONObject(topologyStr);
			JSONArray routeJArray = topologyJSON.getJSONArray("routes");
			JSONArray topologyJArray = topologyJSON
					.getJSONArray("topology");

			DirectedWeightedMultigraph multigraph = new DirectedWeightedMultigraph(
					DefaultWeightedEdge.class);
			for (int i = 0; i < topologyJArray.length(); i++) {
				JSONObject node = topologyJArray.getJSONObject(i);
				String v1 = node.getString("lastHopIP");
				String v2 = node.getString("destinationIP");
				double linkQuality = node.getDouble("linkQuality");
				
				double edgeWeight = calculate_edge_weight(linkQuality);

				multigraph.addVertex(v1);
				multigraph.addVertex(v2);
				DefaultWeightedEdge e = (DefaultWeightedEdge) multigraph
						.addEdge(v1, v2);
				multigraph.setEdgeWeight(e, edgeWeight);
			}
			// The Dijkstra object is rebuilt over the new graph so queries never run against a
			// stale one.
			topologyGraph = multigraph;
			dij = new DijkstraShortestPath(topologyGraph);
		} catch (JSONException | IllegalArgumentException
				| UnsupportedOperationException | NullPointerException e) {
		}
		this.lastRequestedTime = System.currentTimeMillis();
	}

	public Set<String> getVertices() {
		if (Topology.topologyGraph == null)
			return null;
		return Topology.topologyGraph.vertexSet();
	}

	public Graph getTopology() {
		return Topology.topologyGraph;
	}

	/**
	 * Returns null when either vertex is null or absent from the current graph.
	 */
	public GraphPath getShortestPath(String v1, String v2) {
		if (v1 != null && v2 != null
				&& Topology.topologyGraph != null
				&& Topology.topologyGraph.vertexSet().contains(v1)
				&& Topology.topologyGraph.vertexSet().contains(v2)) {
			return Topology.dij.getPath(v1, v2);
		}
		return null;
	}

	public double getShortestPathWeight(String v1, String v2) {
		GraphPath gp = getShortestPath(v1, v2);
		// No path or an unknown vertex yields positive infinity, so callers can compare weights
		// without a null check.
		return gp == null ? Double.POSITIVE_INFINITY : gp.getWeight();
	}

	// Better link quality gives a lower edge weight.
	private double calculate_edge_weight(double linkQuality) {
		// A quality of 0.5 gives weight 2.0, and a quality of 0 gives positive infinity.
		return (1.0 / linkQuality);
	}

	public void terminate() {
		this.isTerminated = true;
		// The interrupt wakes the thread from sleep so it stops without waiting out the interval.
		this.interrupt();
	}

}
