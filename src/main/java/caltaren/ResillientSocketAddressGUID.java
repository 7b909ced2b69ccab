package caltaren;

public class ResillientSocketAddressGUID extends ResillientSocketAddress {
	protected String GUIDAddr;

	public ResillientSocketAddressGUID() {
		super();
	}

	public ResillientSocketAddressGUID(String nid, String aid) {
		GUIDAddr = nid;
		appId = aid;
	}

	public String getGUID() {
		return "caltaren://" + GUIDAddr + "/" + appId;
	}

	/**
	 * Returns only the bare GUID, which toBuffer writes as the header's address bytes.
	 */
	public String toString() {
		return GUIDAddr;
	}
	
	public boolean isValid(){
		return true;
	}
}
