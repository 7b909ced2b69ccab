/*
 * Tracks the packets of one file by slot number. The constructor fills every slot with one shared
 * placeholder marked not received. createAPacketAndPush or pushAPacket then replace a slot and
 * raise a received counter, and the getters read data, size or legger per slot. The missing count
 * comes from that counter, while the missing list reads each slot's received flag.
 */
package caltaren;

import java.io.IOException;
import java.util.Vector;

public class FileTracker
{
	String uuID;
	int fileSize;
	int num_Of_Packets; 
	int total_no_of_received_packets=0;
	public Vector<PacketTracker>packets;
	
	public FileTracker (String uuid,int filesize,int num_of_packets)
	{
		uuID=uuid;
		fileSize=filesize;
		num_Of_Packets=num_of_packets;
		packets = new Vector<PacketTracker>(num_Of_Packets);
		byte[] data = new byte[1];
		
		// Every slot holds this same object until it is replaced, so only one placeholder is
		// allocated; its false received flag is what getWhichAreTheYetMissingPackets reports as
		// missing.
		PacketTracker dummyPacket = new PacketTracker (0,data,false,0,"'legger");
				
		for(int i=0;i<num_Of_Packets;i++)
		{
			packets.add(dummyPacket);
		}
	}
	
	public void createAPacketAndPush(int packetno,byte[] data,boolean received,int datasize,String legger) throws IOException
	{
		PacketTracker packet = new PacketTracker(packetno,data,received,datasize,legger);
		pushAPacket(packet,packetno);
	}
	
	/**
	 * packetNo must lie in 0 to num_Of_Packets-1 or Vector.set throws; the counter rises on every
	 * call, including a second push to the same slot.
	 */
	public void pushAPacket(PacketTracker packet,int packetNo) throws IOException
	{
		packets.set(packetNo, packet);
		IncreaseTotal_no_of_received_packets();
	}
	
	public void IncreaseTotal_no_of_received_packets()
	{
		total_no_of_received_packets++;
	}	
	
	public int getTotal_no_of_received_packets ()
	{
		return total_no_of_received_packets;
	}
	
	public int getTotalNumOfPackets ()
	{
		return num_Of_Packets;
	}
	
	public int getDataSizeFromAPacket(int packetno)
	{
		return packets.get(packetno).getDataSize();
	}
	
	public byte[] getDataFromAPacket(int packetno)
	{
		return packets.get(packetno).getData();
	}
	
	public String getLeggerFromAPacket(int packetno)
	{
		return packets.get(packetno).getLegger();
	}
	
	public String getUUid ()
	{
		return uuID;
	}
	
	/**
	 * With 5 packets and 3 pushes this returns 2; it uses the counter, not the slots' flags.
	 */
	public int getNumOfYetMissingPackets()
	{
		return (getTotalNumOfPackets() - getTotal_no_of_received_packets());
	}
	
	public int getFileSize () 
	{
		return fileSize;
	}
	
	/**
	 * Builds a list where each number is preceded by a space, e.g. missing slots 1 and 3 give " 1
	 * 3"; an empty result means no slot has a false flag.
	 */
	public String getWhichAreTheYetMissingPackets()
	{
		int i=0;
		String yetMissingPacketNo="";
		while (i<getTotalNumOfPackets())
		{
			if(!(packets.get(i).receiVed))
			{
				yetMissingPacketNo=(yetMissingPacketNo+" "+Integer.toString(i));
			}
			++i;
		}
		return yetMissingPacketNo;
	}
}
