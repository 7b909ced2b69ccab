/*
 * Holds a fixed TTL that write copies into each data packet header.
 */
package caltaren;

public class ResillientQosRequirement {

	private long defaultTtl;

	public ResillientQosRequirement(long ttl) {
		this.defaultTtl = ttl;
	}

	public long getTtl() {
		return defaultTtl;
	}
}
