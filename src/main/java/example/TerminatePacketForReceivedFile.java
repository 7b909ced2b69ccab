/*
 * Empty ReceivedFile marker, queued to each endpoint when reading stops, so that receive returns
 * null.
 */
package example;

public class TerminatePacketForReceivedFile extends ReceivedFile
{
	
	public TerminatePacketForReceivedFile()
	{
		super();
	}
}
