/*
 * Maps each app id to a ConnectorInfo that owns one daemon connection, a topology instance and two
 * worker threads, behind a process-wide instance. A reader thread pulls packets from the
 * connector, hands 't' packets to the topology and queues the rest for read(), which blocks.
 * write() wraps the data twice and queues it for the writer thread to send. close() waits for the
 * send queue to drain, stops both threads, queues a terminate packet so blocked readers wake,
 * closes the connector and drops the app; read, write and close throw IOException for unregistered
 * ids.
 */
package caltaren;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class ResillientAPIService {

	private Map<String, ConnectorInfo> appToConnector = new ConcurrentHashMap<String, ConnectorInfo>();
	private static ResillientAPIService instance;

	protected ResillientAPIService() {
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static ResillientAPIService getInstance() {
		if (instance == null) {
			instance = new ResillientAPIService();
			System.out.println("ResillientAPIService instance created!");
		}
		return instance;
	}

	/**
	 * Synchronized so two registrations of one id cannot both build a ConnectorInfo; a repeated id
	 * only prints a message and keeps the first connector.
	 */
	public synchronized void regAppToappToConnector(String appId,
			String localGUID) throws IOException {
		if (isExist(appId)) {
			System.out.println("application already exists!!!");
		} else {
			ConnectorInfo connectorInfo = new ConnectorInfo(appId, localGUID);
			appToConnector.put(appId, connectorInfo);
			System.out.println("appToConnector size: " + appToConnector.size());
		}
	}

	public boolean isExist(String appId) {
		return appToConnector.containsKey(appId);
	}

	/**
	 * Blocks until the reader thread queues a packet; after close or daemon EOF it yields a
	 * TerminatePacketForResDaemonPacket, and null if the waiting thread is interrupted.
	 */
	public ResillientDaemonPacket read(String appId) throws IOException {
		if (!isExist(appId))
			throw new IOException("application not exist");
		ConnectorInfo info = appToConnector.get(appId);
		return info.read(); // block
	}

	public boolean write(ByteBuffer src, ResillientSocketAddress remoteAddress,
			String appId, ResillientQosRequirement QoS) throws IOException {
		if (!isExist(appId))
			throw new IOException("application not exist");
		ConnectorInfo info = appToConnector.get(appId);
		return info.write(src, remoteAddress, appId, QoS);
	}

	/**
	 * Removing the id means later read, write or close calls with it throw until it is registered
	 * again.
	 */
	public void close(String appId) throws IOException {
		if (!isExist(appId))
			throw new IOException("application not exist");
		ConnectorInfo info = appToConnector.get(appId);
		info.close();
		appToConnector.remove(appId);
	}

	private class TerminatePacket extends ResillientDaemonPacket {

	}

	private class ConnectorInfo {
		private String appId;
		private ResillientSocketDaemonConnector connector;
		/**
		 * Both queues are unbounded, so put never waits for capacity; receiveQ separates the
		 * reader thread from read(), and sendQ separates write() from the writer thread.
		 */
		private BlockingQueue<ResillientDaemonPacket> receiveQ = new LinkedBlockingQueue<ResillientDaemonPacket>();
		private BlockingQueue<ByteBuffer> sendQ = new LinkedBlockingQueue<ByteBuffer>();
		private Thread readerThd;
		private Thread writerThd;
		private boolean running = true;
		private String localGUID;
		private Topology topology;

		public ConnectorInfo(String appId, String localGuid) throws IOException {
			this.appId = appId;
			this.localGUID = localGuid;
			try {
				this.connector = new ResillientSocketDaemonConnector(
						this.localGUID);
				this.connector.register(appId);
				// The topology is created and started before the worker threads, so any 't' packet
				// the reader thread sees has a topology to go to.
				this.topology = Topology.createInstance(
						1, appId, 666L, this.localGUID, this.connector);
				this.topology.start(); 

				this.readerThd = new Thread(new Runnable() {
					public void run() {
						System.out.println("new reader connector thread running");
						try {
							while (isRunning()) {
								ResillientDaemonPacket pkt = null;
								try {
									pkt = connector.read();
								} catch (IOException e) {
									// Interrupting this thread or closing the socket during a
									// blocking read surfaces as AsynchronousCloseException
									// (ClosedByInterruptException is a subclass), ending the loop
									// without a terminate packet because close() queues its own.
									if (e instanceof AsynchronousCloseException) {
										break;
									}
									if (e instanceof EOFException) { // the daemon is gone: read() returns -1
										receiveQ.put(new TerminatePacketForResDaemonPacket());
										break;
									}
								}

								// Any other IOException leaves pkt null and the loop simply reads
								// again.
								if (pkt != null) {
									// Topology packets are consumed here: the payload is flipped
									// to make its bytes readable and each byte is taken as one
									// char.
									if (pkt.getPacketType() == 't') {
										pkt.getPayload().flip();
										StringBuilder bd = new StringBuilder();
										while (pkt.getPayload().remaining() > 0) {
											bd.append((char) pkt.getPayload()
													.get());
										}
										topology.inputTopology(bd.toString());
									} else {
										try {
											receiveQ.put(pkt);
										} catch (InterruptedException
												| NullPointerException e) {
											e.printStackTrace();
										}
									}
								}
								// sleep(0) throws InterruptedException when the interrupt flag is
								// set, which lets close()'s interrupt end the loop through the
								// outer catch.
								Thread.sleep(0);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						System.out.println("reader connector thread ending");
					}
				});

				this.writerThd = new Thread(new Runnable() {
					public void run() {
						System.out.println("new writer connector thread running");
						try {
							while (isRunning()) {
								try {
									// take() blocks on an empty queue; an interrupt there is only
									// printed, after which isRunning or the following sleep(0)
									// decides whether the loop continues.
									connector.write(sendQ.take());
								} catch (InterruptedException
										| NullPointerException | IOException e) {
									e.printStackTrace();
								}
								Thread.sleep(0);
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						System.out.println("writer connector thread ending");
					}
				});

				this.readerThd.start();
				this.writerThd.start();

			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

		}

		/**
		 * Returns null if interrupted while waiting, since the exception is only printed.
		 */
		public ResillientDaemonPacket read() throws IOException {
			ResillientDaemonPacket pkt = null;
			try {
				pkt = receiveQ.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return pkt;
		}

		public boolean write(ByteBuffer src,
				ResillientSocketAddress remoteAddr, String appId,
				ResillientQosRequirement QoS) {
			// the data packet is wrapped into a second data packet before queueing
			ResillientDaemonPacket pkt = null;
			ByteBuffer toBuffered = null;
			ByteBuffer toBufferedAgain = null;
			// With a 10-byte src and a 40-byte address string, the inner packet has sz_of_data 63
			// and serializes to 71 bytes; those become the outer payload, giving sz_of_data 124
			// and 132 queued bytes.
			pkt = ResillientDaemonPacket.dataPacket(src, remoteAddr,
					QoS.getTtl());
			toBuffered = pkt.toBuffer();

			ResillientDaemonPacket pktAgain = ResillientDaemonPacket
					.dataPacket(toBuffered, remoteAddr, QoS.getTtl());
			toBufferedAgain = pktAgain.toBuffer();

			try {
				sendQ.put(toBufferedAgain);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Returns true after queueing or an interrupted put; sending happens later on the
			// writer thread, whose failures are only printed.
			return true;
		}

		protected synchronized boolean isRunning() {
			return running;
		}

		protected synchronized void setRunning(boolean r) {
			running = r;
		}

		/**
		 * The loop spins until the writer thread has taken every queued buffer, so pending sends
		 * go out before the threads stop.
		 */
		public void close() {
			topology.terminate();
			boolean keepRunning = true;
			while (keepRunning) {
				if (sendQ.isEmpty()) {
					try {
						setRunning(false);
						this.readerThd.interrupt();
						this.writerThd.interrupt();
						sendQ.clear();
						receiveQ.clear();
						// Queued after clearing so a thread blocked in read() wakes and
						// ResillientSocketChannel.read returns -1.
						receiveQ.put(new TerminatePacketForResDaemonPacket());
						// Set before connector.close, so an IOException from close does not repeat
						// the loop; an InterruptedException from put leaves the flag true and the
						// loop runs again.
						keepRunning = false;
						connector.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
