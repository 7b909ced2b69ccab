/*
 * Builds and parses the frames exchanged with the local daemon. toBuffer writes a little-endian
 * frame: an 8-byte length, a 1-byte command, the address string, an 8-byte TTL, a 4-byte payload
 * length and the payload, the length counting everything after itself. The factories build
 * register, topology and data packets, and parseFromDaemonBuffer reads a frame back, unwrapping
 * the inner packet that data frames carry. Payload buffers are stored with position at the end of
 * their data, so readers flip them first.
 */
package caltaren;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * used to send to or receive from Daemon Packet format:
 * -----------------------------------------------------------------------
 * | size | Register or DataPacket? | destination | TTL | size ..........data
 * ...... | ------------------------------------------------------------------------
 */
public class ResillientDaemonPacket {
	private Type type;
	/**
	 * Bytes after the length field: 53 header bytes (1 command, 40 address, 8 TTL, 4 payload
	 * length) plus the payload.
	 */
	private long sz_of_data;
	private char cmd;
	private ResillientSocketAddress addr;
	private long ttl;
	private int sz_of_payload;
	private ByteBuffer payload;

	public enum Type {
		register, data
	}

	protected ResillientDaemonPacket() {

	}

	protected ResillientDaemonPacket(long sz_of_data, Type type,
			ResillientSocketAddress addr, long ttl, int sz_of_payload,
			ByteBuffer payload) {
		this.sz_of_data = sz_of_data;
		this.type = type;
		// Type.register maps to 'r' and Type.data to 's'.
		this.cmd = type == Type.register ? 'r' : 's';
		this.addr = addr;
		this.ttl = ttl;
		this.sz_of_payload = sz_of_payload;
		// Copies the source's remaining bytes, which must not exceed sz_of_payload or put
		// overflows; the copy is left unflipped.
		this.payload = ByteBuffer.allocate(sz_of_payload);
		this.payload.put(payload);
	}

	protected ResillientDaemonPacket(long sz_of_data, char c,
			ResillientSocketAddress addr, long ttl, int sz_of_payload,
			ByteBuffer payload) {
		this.sz_of_data = sz_of_data;
		this.type = type;
		this.cmd = c;
		this.addr = addr;
		this.ttl = ttl;
		this.sz_of_payload = sz_of_payload;
		this.payload = ByteBuffer.allocate(sz_of_payload);
		this.payload.put(payload);
	}

	public ByteBuffer toBuffer() {
		long total_size = 8 + sz_of_data;
		// The 8 + sz_of_data allocation matches the written bytes only when the address string
		// encodes to 40 bytes; a null address writes fewer bytes and the final flip trims the
		// limit to what was written.
		ByteBuffer buf = ByteBuffer.allocate((int) total_size);
		buf.clear();
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putLong(sz_of_data);
		buf.put((byte) cmd);
		if (addr != null) {
			buf.put(addr.toString().getBytes());
		}
		buf.putLong(ttl);
		buf.putInt(sz_of_payload);
		// flip makes the stored payload readable from 0 to the end of its data, relying on it
		// still being in its post-put state.
		payload.flip();
		buf.put(payload);
		buf.flip();
		return buf;
	}
	
	public static ResillientDaemonPacket topologyPacket(String app, ResillientSocketAddress daemonAddr){
		// The payload length is app.length(), which matches getBytes only when each char encodes
		// to one byte.
		long sz_of_data = 53 + app.length();
		ByteBuffer payload = ByteBuffer.allocate(app.length());
		payload.put(app.getBytes());
		payload.flip();
		return new ResillientDaemonPacket(
				sz_of_data, 't',daemonAddr, 0, app.length() , payload);
	}

	public static ResillientDaemonPacket registerPacket(String app,
			ResillientSocketAddress daemonAddr) {
		long sz_of_data = 53 + app.length();
		ByteBuffer payload = ByteBuffer.allocate(app.length());
		payload.put(app.getBytes());
		payload.flip();
		return new ResillientDaemonPacket(
				sz_of_data, ResillientDaemonPacket.Type.register, daemonAddr,
				0, app.length() , payload);
	}

	public static ResillientDaemonPacket dataPacket(ByteBuffer src,
			ResillientSocketAddress remote, long ttl) {
		// Sized from src.limit() while put copies src's remaining bytes, so src must sit at
		// position 0.
		long sz_of_data = 53 + src.limit();
		ByteBuffer payload = ByteBuffer.allocate(src.limit());
		payload.put(src);
		payload.flip();
		return new ResillientDaemonPacket(
				sz_of_data, ResillientDaemonPacket.Type.data, remote, ttl,
				payload.limit(), payload);
	}
	

	public static ResillientDaemonPacket parseFromDaemonBuffer(ByteBuffer buf) { 
		int i;
		ResillientDaemonPacket pkt = new ResillientDaemonPacket();
		
		// buf arrives with position at the end of its written bytes, and flip makes that span
		// readable; the byte order the caller set decides how the length, TTL and size fields
		// decode.
		buf.flip();
		
		// The length field is read only to move past it; the payload size field decides how much
		// is copied.
		long sz_of_recv = buf.getLong();
		char command = (char)buf.get();

		StringBuilder bd = new StringBuilder();

		// The address is fixed at 40 chars, one per byte.
		for(i=0;i<40;i++)
			bd.append((char)buf.get());
		
		long ttl;
		ByteBuffer payload;
		int sz_of_payload;
		long sz_of_data;
		String ip_str = bd.toString();
		
		ttl = buf.getLong();
		sz_of_payload = buf.getInt(); 
		// Guards against negative sizes or a size larger than the bytes left, so a short or
		// corrupt frame throws instead of reading past its end.
		if (sz_of_payload < 0 || sz_of_payload > buf.remaining())
			throw new BufferUnderflowException();
		payload = ByteBuffer.allocate(sz_of_payload);
		for(i=0;i<sz_of_payload;i++)
			payload.put(buf.get());
		
		sz_of_data = 53 + sz_of_payload;
		payload.order(ByteOrder.LITTLE_ENDIAN);
		payload.flip();
		
		// Topology frames keep their payload as is, with the outer address and TTL.
		if(command == 't'){
			pkt = new ResillientDaemonPacket(
				sz_of_data, 't', ResillientSocketAddress.parse(ip_str), ttl, sz_of_payload, payload);		
			return pkt;
		}
		
		// data packets carry a second, inner packet inside the payload
		sz_of_recv = payload.getLong();
		command = (char)payload.get();
		
		
		StringBuilder bd1 = new StringBuilder();

		// The inner address is read and discarded; the returned packet carries the outer address
		// with the inner TTL and payload.
		for(i=0;i<40;i++)
			bd1.append((char)payload.get());
		
		bd1.toString();
		ttl = payload.getLong();
		sz_of_payload = payload.getInt(); 
		if (sz_of_payload < 0 || sz_of_payload > payload.remaining())
			throw new BufferUnderflowException();
		ByteBuffer payload1 = ByteBuffer.allocate(sz_of_payload);
		for(i=0;i<sz_of_payload;i++)
			payload1.put(payload.get());
		
		sz_of_data = 53 + sz_of_payload;
		payload1.flip();
		
		
		
		// Built with Type.data, so the command becomes 's' whatever the inner command byte was.
		pkt = new ResillientDaemonPacket(
				sz_of_data, ResillientDaemonPacket.Type.data, ResillientSocketAddress.parse(ip_str), ttl, sz_of_payload, payload1);		
		
		return pkt;
	}

	public ResillientSocketAddress getAddr() {
		return this.addr;
	}

	public long getTtl() {
		return this.ttl;
	}

	public ByteBuffer getPayload() {
		return payload;
	}
	
	public char getPacketType(){
		return cmd;
	}
}
