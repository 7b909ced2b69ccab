package example;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import caltaren.FileTracker;
import caltaren.ResillientQosRequirement;
import caltaren.ResillientSocketChannel;

/**
 * This is an interface between the higher layer and the actual CaltaRenClient
 * Use it to create and send files to the remote host and also to receive files from remote hosts
 */
public class Interface {

	public static final String Version = "@version-1.9";

	/**
	 * One Interface per appID on this device; close removes the entry so a later getInstance
	 * builds a new one.
	 */
	private static Map<String, Interface> allIntrfcForThisDevice = new HashMap<>();

	
	
	private long ttl;
	private String appId = "", localGUID;

	//this is where all the action goes on,this is the heart and soul of the entire process
	private ResillientSocketChannel rsc;
	private ResillientQosRequirement QoS;
	
	private boolean isRunning = false;
	/**
	 * Initial capacity of files only; it does not cap how many files are tracked.
	 */
	int capacity = 100;
	
	/**
	 * Files still being reassembled, found by linear search on their 12-character uuid.
	 */
	protected Vector<FileTracker> files;
	/**
	 * One queue per receiving endpoint; the reader thread, send and receive all register queues
	 * with putIfAbsent.
	 */
	Map<String,BlockingQueue<ReceivedFile>> endpointToQueue;
	
	private Thread readerThd;

	/**
	 * Returns the existing instance when appID is already registered; localGUID and ttl are then
	 * ignored.
	 */
	public static Interface getInstance(String localGUID, String appID, long ttl)
	{
		if(allIntrfcForThisDevice.containsKey(appID))
		{
			return allIntrfcForThisDevice.get(appID);
		}
		Interface intrfc = new Interface(localGUID, appID, ttl);
		allIntrfcForThisDevice.put(appID, intrfc);
		return intrfc;
	}
	
	private Interface(String localguid, String appID, long ttl) {
		appId = appID;
		localGUID = localguid;
		this.ttl = ttl;
		QoS = new ResillientQosRequirement(this.ttl);

		isRunning = true;

		rsc = ResillientSocketChannel.open(localGUID, appId, QoS);
		
		files = new Vector<FileTracker>(capacity);
	
			
		this.endpointToQueue = new ConcurrentHashMap<>();


		readerThd = new Thread(new Runnable() {
			// Sized to the sender's 64100-byte packet so one whole packet fits.
			ByteBuffer recvBuf = ByteBuffer.allocate(64100);
			byte DataPacket[];

			int recv_pkt = -1;

			@Override
			public void run() {
				// The loop ends only on a -1 read, an IOException or an interrupt; after it every
				// registered queue gets a terminate marker.
				while (isRunning) {
					try {
						recvBuf.clear();
						recv_pkt = rsc.read(recvBuf);

						if (recv_pkt == -1) { // channel closed, stop reading
							break;
						}

						StringBuilder recv_str = new StringBuilder();
						while (recvBuf.hasRemaining()) {
							recv_str.append((char) recvBuf.get());
						}
						
						System.out.println("recv from client: " + recv_str.toString());
						System.out.println("recv size: "+recv_str.toString().length());
						
						recvBuf.rewind();
						// A packet shorter than 3 chars throws here and is dropped by the
						// RuntimeException catch, so the reader keeps running.
						String code = recv_str.toString().substring(0, 3);

						String msg = "";

						// Packets starting with "msg" are not file data and never reach the
						// reassembly path.
						if (code.equals("msg")) {
							msg = recv_str.toString().substring(4, recv_str.toString().length());

							for (int i = 0; i < msg.length(); i++) {
							}
						}

						else {
							recv_str.replace(0, recv_str.length() - 1, ""); // remove the string
							StringBuilder legger= new StringBuilder();
							// the legger is stored in the last 50 bytes of the packet
							for(int i=1;i<51;i++)
							{
								legger.append((char)recvBuf.get(recvBuf.limit()-i));
							}
							// Bytes were read backwards from limit-1, so reversing restores their
							// order on the wire.
							legger=legger.reverse();
							System.out.println("legger: "+legger.toString());
							recvBuf.rewind();
							
							//stuff from the legger
							String legger0 = legger.substring(0, 21);//this contains all the endpoint info from the legger
							
							
							// Layout of the 50-char legger: three 7-char endpoints, then 12 uuid
							// chars and 8 filesize, 5 datasize and 4 packet number digits; these
							// offsets must match generateLegger.
							String sendingEndpoint = legger0.substring(0, 7);
							String receivingEndpoint = legger0.substring(7, 14);
							String replyEndpoint = legger0.substring(14, 21);
							
							String legger1 = legger.substring(21, 50);//this contains uuid,datasize,filesize etc
							System.out.println("actual legger: "+legger1);
							//now all data
							String uuid = legger1.substring(0, 12);
							
							int filesize = Integer.parseInt(legger1.substring(12, 20)); // total size of data from all packets
						 	int datasize = Integer.parseInt(legger1.substring(20, 25));
							int packetno = Integer.parseInt(legger1.substring(25, 29));
							
							// Uses the sender's per-packet data size of 64100 - 50 = 64050; e.g.
							// filesize 100000 gives 2 packets.
							int num_of_packets = (int) Math.ceil(filesize / 64050.0);
							
							System.out.println("Packet no: "+packetno);
							
							// The payload is everything before the trailing 50-char legger.
							DataPacket = new byte[recv_pkt - legger.length()];
							
							int count = 0;
							for (int i = recvBuf.position(); i < recv_pkt - legger.length(); i++) 
							{
								DataPacket[count] = recvBuf.get();
								count++;
							}
							
							recvBuf.rewind();
							
							int indexOfThisFile = -1;
							boolean AlreadyInFile=false;
							for(int i=0;i<files.size();i++)
							{
								if(files.get(i).getUUid().equals(uuid))
								{
									System.out.println("retrieving old file");
									indexOfThisFile = i;
									AlreadyInFile=true;
									files.get(i).createAPacketAndPush(packetno, DataPacket, true, datasize,legger1);
									break;
								}
								else
								{
									AlreadyInFile=false;
								}
							}
							
							// The first packet seen for a uuid, whatever its number, creates the
							// tracker.
							if(!AlreadyInFile)
							{
								System.out.println("adding new file");
								FileTracker newFile = new FileTracker(uuid, filesize, num_of_packets);
								newFile.createAPacketAndPush(packetno, DataPacket, true, datasize, legger1);
								files.addElement(newFile);
								indexOfThisFile=files.size()-1;
							}
							
							System.out.println(uuid+" "+filesize+" "+datasize+" "+packetno+" "+num_of_packets);
							System.out.println(legger);
							
							System.out.println("Size of files: "+getFileQueueSize());
							System.out.println("index of file: "+indexOfThisFile);
							System.out.println("Number of packets yet missing: "+files.get(indexOfThisFile).getNumOfYetMissingPackets()+" at indexes- "+files.get(indexOfThisFile).getWhichAreTheYetMissingPackets());
							
							if(indexOfThisFile!=-1)
							{
								// The file is complete when the received count reaches the
								// expected count; it then goes to the receiving endpoint's queue,
								// which is registered here if absent.
								if(files.get(indexOfThisFile).getTotal_no_of_received_packets()==files.get(indexOfThisFile).getTotalNumOfPackets())
								{
									
									//File contains everything
									int Filesize = getFileSizeByUUID(uuid);
									byte[] Alldata = getFileByUUID(uuid);
									files.remove(indexOfThisFile);
									try {
										
										// The reply endpoint from the legger travels with the file
										// so the application knows where to answer.
										ReceivedFile rcvdfile = new ReceivedFile(uuid, Filesize, Alldata,replyEndpoint);
										
										//putting file in queue to be consumed
										if(endpointToQueue.containsKey(receivingEndpoint))
										{
											//if already in register
											endpointToQueue.get(receivingEndpoint).put(rcvdfile);
										}
										else
										{
											//if not then register
											endpointToQueue.putIfAbsent(receivingEndpoint, new LinkedBlockingQueue<ReceivedFile>());
											endpointToQueue.get(receivingEndpoint).put(rcvdfile);
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									System.out.println("File has been put in queue for application to consume");

								}
							}
						}

						Thread.sleep(0);
					} catch (IOException | InterruptedException e1) {
						// A read failure or interrupt stops the reader; the terminate markers
						// below still go out.
						e1.printStackTrace();
						break;
					} catch (RuntimeException e1) { // a short or malformed packet is dropped
						e1.printStackTrace();
					}
				}
				
				//IMP:by putting in a dummy object of type ReceivedFile, it will terminate the receiver with dummy received file
				List<String> allEndpoints = new ArrayList<String>(endpointToQueue.keySet());
				for(int i=0;i<allEndpoints.size();i++)
				{
					try {
						// One marker per queue wakes a receive() blocked in take() and makes it
						// return null; queues registered after this loop get none.
						endpointToQueue.get(allEndpoints.get(i)).put(new TerminatePacketForReceivedFile());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});

		readerThd.start();

	}
	
	
	/**
	 * Splits the file into packets and sends them to the remote host
	 * @param uuid - 12 character UUID of the file; a random one is used if the length is not 12
	 * @param byteArray The byte array of the file that is to be sent
	 * @param fileSize The size of the file that is to be sent
	 * @param fileExtension - Type of the file in '.xyz' format
	 * @param type - Type of file in string
	 * @param remoteGUID - destination guid for the file
	 * @param sendingDelay - interpacket sending delay
	 * @param sendingEndpoint - A string of length 7 representing the sending endpoint
	 * @param receivingEndpoint - A string of length 7 representing the receiving endpoint
	 * @param replytEndpoint - A string of length 7 representing the reply endpoint
	 * @return true if all data was sent, false on an I/O error
	 */
	public synchronized boolean send(String uuid, byte byteArray[],int fileSize,String fileExtension, String type,String remoteGUID,int sendingDelay,String sendingEndpoint,String receivingEndpoint, String replytEndpoint)
	{
		// Registering up front means this queue exists before any reply arrives and gets a
		// terminate marker when the reader stops.
		if(!endpointToQueue.containsKey(replytEndpoint))
		{
			endpointToQueue.putIfAbsent(replytEndpoint, new LinkedBlockingQueue<ReceivedFile>());
		}
		// The legger's uuid field is fixed at 12 chars; any other length is replaced by the first
		// 12 chars of a random UUID.
		if(uuid.length()!=12)
		{
			uuid=UUID.randomUUID().toString().substring(0, 12);
		}
		
	     
	        int packet_size = 64100;
	        // Only the length of this placeholder, 50, is used: for data_size and for the first
	        // generateLegger call.
	        String legger = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
	        // 64100 - 50 = 64050 data bytes per packet; the receiver assumes the same split.
	        int data_size = packet_size - legger.length();
	        
	    //Organizing the data within the packet
	       
	        try {
	        	// A file that fits in one packet is sent as exactly one packet of fileSize data
	        	// bytes.
	        	if(fileSize<=data_size)
	        		data_size=fileSize;	        	
	        
	        	int lastPacketDataSizeCount=0; 
	        	ByteBuffer packet;
	        	packet = ByteBuffer.allocate(packet_size);
	        	// e.g. fileSize 100000 gives ceil(100000 / 64050) = 2 packets carrying 64050 and
	        	// 35950 bytes.
	        	int total_num_of_packets = (int) Math.ceil((double) fileSize / data_size);
	        	int total_sent = 0;
	        	int currently_serving_packet_no = 0;
	        	int start=0,end=data_size;
	        	// The do-while runs at least once, so a fileSize of 0 still sends one packet
	        	// holding only the legger.
	        	do {			
						packet.clear();
						lastPacketDataSizeCount=0;
						
						for (int i = start; i < end; i++) 
						{
							packet.put(byteArray[i]);
							total_sent++;
							lastPacketDataSizeCount++;
						}
							
						// On the last packet the legger's datasize field reports the short count
						// rather than 64050.
						if(total_num_of_packets-currently_serving_packet_no==1)
						{
							data_size = lastPacketDataSizeCount;
						}
						
						//get the legger here
						legger = generateLegger(uuid, fileSize, data_size, currently_serving_packet_no,sendingEndpoint,receivingEndpoint,replytEndpoint,legger.length());
						
						//putting the legger in
						byte[] legger_array = legger.getBytes();
						
						// getBytes must yield one byte per char, as for an ASCII legger, so
						// exactly 50 bytes follow the data where the receiver looks for them.
						for(int i=0;i<legger.length();i++)
							packet.put(legger_array[i]);
							
						
						packet.flip();
						
						rsc.write(packet, remoteGUID);
						
						currently_serving_packet_no++;
						
						
						packet.rewind();
						start=total_sent;
						end=total_sent+data_size;
						if(end>fileSize)
							end=fileSize;
						// Inter-packet delay; an interrupt ends only this pause, not the send.
						Sleep(sendingDelay);
					
				}while (total_sent < fileSize);
	            System.out.println("all data sent from client");
	            return true;
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        }
		}
	

	private void Sleep(int sleep)
	{
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			System.out.println("sleep fails!");
		}
		
	}
	
	/**
	 * This is for finding the total filesize till now received for a given UUID
	 * @param uuid - The identifier for the file being received
	 * @return file size
	 */
	private int getFileSizeByUUID(String uuid) 
	{
		// The caller must ensure uuid is in files; otherwise get(-1) throws.
		int indexOfThisFile = -1;
		for(int i=0;i<files.size();i++)
		{
			if(files.get(i).getUUid().equals(uuid))
			{
				indexOfThisFile = i;
				break;
			}
		}
		return files.get(indexOfThisFile).getFileSize();
		
	}

	
	/**
	 * This is for accessing the file array byte wise if received fully from the file_UUID
	 * @param UUID
	 * @return
	 */
	private synchronized byte[] getFileByUUID(String uuid) 
	{
		// Same precondition as getFileSizeByUUID: uuid must be in files.
		int indexOfThisFile = -1;
		for(int i=0;i<files.size();i++)
		{
			if(files.get(i).getUUid().equals(uuid))
			{
				indexOfThisFile = i;
				break;
			}
		}
		int fileSize = files.get(indexOfThisFile).getFileSize();
		byte allData[] = new byte[fileSize];
		int countt = 0;
		// Copies packets in the tracker's list order, taking only the first getDataSize() bytes of
		// each.
		for (int i = 0; i < files.get(indexOfThisFile).getTotal_no_of_received_packets(); i++) {
			for(int j=0;j<files.get(indexOfThisFile).packets.get(i).getDataSize();j++)
			{
				allData[countt]=files.get(indexOfThisFile).packets.get(i).getData()[j];
				countt++;
			}
			
		}
	
		return (allData);
		
	}


	/**
	 * We can know how many instance of files are yet to be put together into whole files
	 * @return
	 */
	private int getFileQueueSize()
	{
		return files.size();
	}
	
	/**
	 * A legger is generated for data transferring
	 * @param uuid
	 * @param fileSize
	 * @param dataSize
	 * @param packetNo
	 * @param sendingEndpoint
	 * @param receivingEndpoint
	 * @param leggerSize
	 * @return
	 */
	private static String generateLegger(String uuid,int fileSize,int dataSize,int packetNo,String sendingEndpoint,String receivingEndpoint,String replytEndpoint,int leggerSize)
	{
		String FILESIZE = Integer.toString(fileSize);
		// Zero-pads to fixed widths of 8 digits for filesize, 5 for datasize and 4 for packet
		// number; e.g. 35950 becomes "00035950". Longer values are not cut, which lengthens the
		// legger and shifts the receiver's offsets.
		if(8-FILESIZE.length()>0)
		{
			int diff = 8-FILESIZE.length();
			String temp = "";
			for(int i=0;i<diff;i++)
			{
				temp+="0";
			}
			temp+=FILESIZE;
			FILESIZE = temp;
		}
		
		String DATASIZE = Integer.toString(dataSize);
		if(5-DATASIZE.length()>0)
		{
			int diff = 5-DATASIZE.length();
			String temp = "";
			for(int i=0;i<diff;i++)
			{
				temp+="0";
			}
			temp+=DATASIZE;
			DATASIZE = temp;
		}
		
		
		String PACKETNO = Integer.toString(packetNo);
		if(4-PACKETNO.length()>0)
		{
			int diff = 4-PACKETNO.length();
			String temp = "";
			for(int i=0;i<diff;i++)
			{
				temp+="0";
			}
			temp+=PACKETNO;
			PACKETNO = temp;
		}
		
		// With 7-char endpoints and a 12-char uuid this is exactly 50 chars.
		return sendingEndpoint+receivingEndpoint+replytEndpoint+uuid+FILESIZE+DATASIZE+PACKETNO;
	}
	
	/**
	 * This is for manually deleting your queue endpoint to stop receiving data ever
	 * This should only be called if the app using this protocol really knows what it is deleting
	 * @param endpoint - The registered endpoint
	 */
	public synchronized void deleteEndpoint(String endpoint)
	{
		// Files already queued are dropped; a later packet for this endpoint registers it again in
		// the reader.
		if(endpointToQueue.containsKey(endpoint))
		{
			endpointToQueue.remove(endpoint);
		}
	}

	/**
	 * This is for receiving any/all files received by the device being sent by other remote devices
	 * if timeout >0 then the receiving thread will wait only timeout milliseconds
	 * if timeout<=0 then any call to this function will block until a file is returned by this function
	 * @param timeout	-more than 0 for a real positive number for milliseconds
	 * 					-0 for waiting until any data is returned
	 * @param recvEndpoint - This is used for registering a specific endpoint.
	 * This makes sure that only this endpoint keeps receiving packets intended to it. A unique receiving endpoint
	 *  guarantees that not a single packet from any other endpoint is received at the receiving endpoint
	 * @return the received file, or null on timeout or termination
	 * @throws InterruptedException 
	 * @throws NullPointerException 
	 */
	public <T> ReceivedFile receive(int timeout,String recvEndpoint) throws NullPointerException, InterruptedException 
	{
		// Registering here lets the reader's terminate marker reach this endpoint even before any
		// file has arrived for it.
		if(!endpointToQueue.containsKey(recvEndpoint))
		{
			endpointToQueue.putIfAbsent(recvEndpoint, new LinkedBlockingQueue<ReceivedFile>());
		}
		if(timeout<=0)
		{
			try {
				ReceivedFile rcvdfile = null;
				
				
				// Blocks until a file or the terminate marker arrives; the marker is turned into
				// null.
				rcvdfile = endpointToQueue.get(recvEndpoint).take();
				if(!(rcvdfile instanceof TerminatePacketForReceivedFile))
				{
					return rcvdfile;
				}
				else
				return null;
					
				
			} catch (InterruptedException e) {
				// An interrupt here falls through to the final return null, since the timeout > 0
				// branch is skipped.
				e.printStackTrace();
			}			
		}
		
		if(timeout>0)
		{
			try {
				ReceivedFile rcvdfile = null;
				// poll returns null when timeout milliseconds pass with nothing queued.
				rcvdfile = endpointToQueue.get(recvEndpoint).poll(timeout, TimeUnit.MILLISECONDS);
				if(rcvdfile instanceof TerminatePacketForReceivedFile)
				{
					return null;
				}
				
				if(rcvdfile!=null)
					return rcvdfile;
				else
					return null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		}
			
		return null;
	}

	/**
	 * Removing the appID entry lets a later getInstance build a new Interface instead of returning
	 * this one.
	 */
	public void close() {
		rsc.close();
		allIntrfcForThisDevice.remove(appId);
		System.out.println("caltaren api end!");
		Sleep(1000);
		
	}

}
