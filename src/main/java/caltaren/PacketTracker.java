/*
 * Holds one packet slot's number, data bytes, received flag, data size and legger string, set in
 * the constructor and read through getters or by FileTracker.
 */
package caltaren;

public class PacketTracker
{
	int PacketNo;
	byte[] daTa;
	boolean receiVed;	
	int dataSize;
	String Legger; 
	
	public PacketTracker (int packetno,byte[] data,boolean received,int datasize,String legger)
	{
		PacketNo=packetno;
		daTa=data;
		receiVed=received;
		dataSize=datasize;
		Legger = legger;
	} 
		
	public byte[] getData()
	{
		return daTa;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}
	
	public String getLegger()
	{
		return Legger;
	}
	
}
