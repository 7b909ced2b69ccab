/*
 * Owns one TCP connection to the daemon on localhost at daemonPort and turns it into packet calls.
 * register sends a one-time register frame and unlocks read and write; read reassembles one
 * length-prefixed frame into the shared receive buffer and parses it; write sends buffers that are
 * already framed. read reuses the one recvBuf on every call, while write is synchronized.
 */
package caltaren;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class ResillientSocketDaemonConnector {
	private String DaemonGUIDAddr = ""; // guid of local daemon
	public static int daemonPort = 19999;
	public ResillientSocketAddressGUID daemonAddr;
	private SocketChannel sc; // For the connection to the local daemon only
	/**
	 * Caps one frame at a body of up to 64214 bytes plus the 8-byte length.
	 */
	public static final int bufCapacity = 64222;
	private ByteBuffer recvBuf;
	private boolean isRegistered;
	private String app;

	/**
	 * Static, so they count across every connector in the process; they appear only in log lines.
	 */
	public static int socket_read_count = 0;
	public static int socket_write_count = 0;
	
	public ResillientSocketAddressGUID getDaemonGUIDAddr(){
		return this.daemonAddr;
	}

	public ResillientSocketDaemonConnector(String localguid) throws IOException {
		DaemonGUIDAddr = localguid;
		daemonAddr = new ResillientSocketAddressGUID(DaemonGUIDAddr, "");
		// for any packet sent/received to/from the Daemon, I can let the
		// daemonAddr's GUID be the same as that of localhost's GUID
		sc = SocketChannel.open(new InetSocketAddress("localhost", daemonPort));
		recvBuf = ByteBuffer.allocate(bufCapacity);
		recvBuf.order(ByteOrder.LITTLE_ENDIAN);
		
		System.out.println("upto this was success");
	}

	/**
	 * Loops until the whole frame is written; only the first successful call registers, and later
	 * calls return false without sending.
	 */
	public boolean register(String app) throws IOException {
		if (isRegistered)
			return false;
		ResillientDaemonPacket pkt = ResillientDaemonPacket.registerPacket(
				app, getDaemonGUIDAddr());
		int r = 0;
		ByteBuffer toWrite = pkt.toBuffer();
		while (toWrite.hasRemaining()) {
			r += sc.write(toWrite);
		}
		System.out.println("socket write: " + r );
		if (r > 0) {
			isRegistered = true;
			this.app = app;
			return true;
		}
		return false;
	}
	
	/**
	 * Also marks the connector registered, so read and write work after it even without register;
	 * app is not stored here.
	 */
	public boolean sendTopologyRequest(String app, ResillientSocketAddressGUID addr) throws IOException {
		
		ResillientDaemonPacket pkt = ResillientDaemonPacket.topologyPacket(
				app, addr);
		int r = 0;
		ByteBuffer toWrite = pkt.toBuffer();
		while (toWrite.hasRemaining()) {
			r += sc.write(toWrite);

		}
		
		if (r > 0) {
			isRegistered = true;
			return true;
		}
		return false;
	}

	public synchronized int write(ByteBuffer src) throws IOException {
		if (!isRegistered) {
			throw new IOException("daemon is not connected yet");
		}

		// Returns the count from a single channel write, which can be less than src's remaining
		// bytes; src's position shows what was sent.
		int r = sc.write(src);
		System.out.println("xxx socket write: " + r + " "
				+ socket_write_count);
		socket_write_count++;
		return r;
	}

	public ResillientDaemonPacket read() throws IOException {
		if (!isRegistered) {
			throw new IOException("daemon is not connected yet");
		}

		long size_of_recv = 0;

		ByteBuffer size = ByteBuffer.allocate(8);
		size.order(ByteOrder.LITTLE_ENDIAN);

		size.clear();
		int r = 0;
		int sizeBytesRead = 0;

		// Loops until all 8 length bytes arrive; a read of -1 raises EOFException, which the
		// reader thread turns into a terminate packet.
		do {
			r = sc.read(size);
			if (r < 0) {
				throw new EOFException("daemon closed the connection");
			}
			if (r > 0) {
				sizeBytesRead += r;
			}

		} while (size.position() < 8);

		size.flip();
		size_of_recv = size.getLong();
		size.rewind();

		// Rejects lengths that would not fit in recvBuf after the 8-byte prefix, so bodies up to
		// 64214 bytes pass.
		if (size_of_recv < 0 || size_of_recv > recvBuf.capacity() - size.limit()) {
			throw new IOException("invalid packet size from daemon: " + size_of_recv);
		}

		ByteBuffer recv = ByteBuffer.allocate((int) size_of_recv);
		recv.order(ByteOrder.LITTLE_ENDIAN);

		recv.clear();
		int dataBytesRead = 0;
		do {
			r = sc.read(recv);
			if (r < 0) {
				throw new EOFException("daemon closed the connection");
			}
			if (r > 0) {
				dataBytesRead += r;
			}
		} while (recv.position() < size_of_recv);

		recv.flip();
		System.out.println("xxx socket read: " + (8 + recv.limit()) + " "
				+ socket_read_count);
		socket_read_count++;

		ResillientDaemonPacket pkt = null;

		recvBuf.clear();

		// Rebuilds the full frame with its prefix because parseFromDaemonBuffer reads the length
		// field first and flips recvBuf itself.
		for (int i = 0; i < size.limit(); ++i)
			recvBuf.put(size.get(i));
		for (int i = 0; i < recv.limit(); ++i)
			recvBuf.put(recv.get(i));

		pkt = ResillientDaemonPacket.parseFromDaemonBuffer(recvBuf);
		recvBuf.clear();
		
		// The parsed address has an empty app id, so this stamps the registered app onto it.
		pkt.getAddr().appId = this.app;
		
		return pkt;
	}

	/**
	 * Closing while another thread blocks in read makes that read throw
	 * AsynchronousCloseException, which ends the reader loop.
	 */
	public void close() throws IOException {
		sc.close();
		isRegistered = false;
	}

	public String getApp() {
		return app;
	}
}
