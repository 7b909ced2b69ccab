package example;

/**
 * This is the object that user will actually receive once a file has been received by Interface<br/>
 * user can use getFileUUID(),getFileSIze(),getFileArray()
 *
 */
public class ReceivedFile {

	/**
	 * The array is stored and returned as given, not copied, so changes made by a caller show
	 * through getFileArray.
	 */
	private String UUID;
	private int FILESIZE;
	private byte[] FILEARRAY;
	private String replyEndpoint;
	/**
	 * Leaves every field null or 0; the terminate marker is built this way.
	 */
	public ReceivedFile()
	{
		
	}
	
	/**
	 * This is the object that will actually be received by interface
	 * @param uuid The uuid of the received file
	 * @param filesize The size of the file after being received
	 * @param fileArray The byte array of the file
	 * @param replyEndpoint The endpoint to reply to
	 */
	public ReceivedFile(String uuid,int filesize,byte[] fileArray,String replyEndpoint)
	{
		this.UUID = uuid;
		this.FILESIZE = filesize;
		this.FILEARRAY  = fileArray;
		this.replyEndpoint = replyEndpoint;
	}
	
	public String getFileUUID()
	{
		return UUID;
	}
	
	public int getFileSIze()
	{
		return FILESIZE;
	}
	
	public byte[] getFileArray()
	{
		return FILEARRAY;
	}
	
	public String getReplyEndpoint()
	{
		return this.replyEndpoint;
	}
	
}
