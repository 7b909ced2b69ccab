/*
 * Base address type pairing a node GUID with an app id; subclasses supply the GUID form, the wire
 * string and validity. parse wraps a plain GUID string as a ResillientSocketAddressGUID with an
 * empty app id, which the connector fills in after reading. equals and hashCode both use the node
 * GUID and app id, so equal addresses hash alike.
 */
package caltaren;

import java.io.Serializable;

/**
 * Address of Resillient-socket end-point(s).
 * 
 */
public abstract class ResillientSocketAddress implements Serializable {
	protected String nodeGUID;
	protected String appId;

	public ResillientSocketAddress() {
	}

	public ResillientSocketAddress(String nodeGUID, String appID) {
		this.nodeGUID = nodeGUID;
		this.appId = appID;
	}

	public String getNodeGUID() {
		return nodeGUID;
	}

	public String getAppId() {
		return appId;
	}

	public abstract String getGUID();

	public abstract String toString();
	
	public abstract boolean isValid();

	public static ResillientSocketAddress parse(String GUID) {
		return new ResillientSocketAddressGUID(GUID, "");
	}
	
	
	// addresses are equal when both node GUID and app id match
	public boolean equals(Object other){
		if( !(other instanceof ResillientSocketAddress))
			 return false;
		
		ResillientSocketAddress address = (ResillientSocketAddress)other;
		
		return (this.nodeGUID.equals(address.nodeGUID)) && (this.appId.equals(address.appId));
	}

	public int hashCode(){
		String key = this.nodeGUID + "/" + this.appId;
		return key.hashCode();
	}
}
