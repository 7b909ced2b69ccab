/*
 * Per-application channel over the shared ResillientAPIService. Opening registers the app id if it
 * is not yet known, write sends a buffer to a remote GUID under the same app id with this
 * channel's QoS, and read blocks for the next data packet. Channels with the same app id share one
 * connector, so closing any of them closes it for all.
 */
package caltaren;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ResillientSocketChannel {
	
	protected ResillientSocketAddress localGUID;
	protected ResillientAPIService apiService;
	protected String appId = "";
	
	protected ResillientQosRequirement QoS;

	protected ResillientSocketChannel(String localGuid, String appId,
			ResillientQosRequirement QoS) {
		
		localGUID = new ResillientSocketAddressGUID(localGuid, appId);
		this.appId = appId;
		this.QoS = QoS;
		// Registration failures are only printed, so the channel is still returned and its later
		// calls throw "application not exist".
		try {
			apiService = ResillientAPIService.getInstance();
			
			if (!apiService.isExist(localGUID.getAppId()))
				apiService.regAppToappToConnector(localGUID.getAppId(),
						localGUID.toString());
			
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}
	}

	public static ResillientSocketChannel open(String localGUID, String appId,
			ResillientQosRequirement QoS) {
		return new ResillientSocketChannel(localGUID, appId, QoS);
	}

	/**
	 * The result is recvBuf's limit after flip, which equals the payload size only when recvBuf
	 * starts at position 0; a payload larger than its space throws BufferOverflowException.
	 */
	public int read(ByteBuffer recvBuf) throws IOException {
		ResillientDaemonPacket pkt = apiService.read(localGUID.getAppId());
		if (pkt instanceof TerminatePacketForResDaemonPacket) {
			return -1;
		}
		pkt.getPayload().flip();
		recvBuf.put(pkt.getPayload());
		recvBuf.flip();

		return recvBuf.limit();
	}

	public boolean write(ByteBuffer src, String remoteGUID) throws IOException {
		try {
			ResillientSocketAddress remoteAddr = new ResillientSocketAddressGUID(
				remoteGUID, appId);
			return apiService.write(src, remoteAddr,
				remoteAddr.getAppId(), QoS);

		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public void close() {
		try {
			apiService.close(appId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
