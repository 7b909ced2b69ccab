/*
 * Marker packet queued at shutdown or daemon EOF; ResillientSocketChannel.read returns -1 on it.
 */
package caltaren;

public class TerminatePacketForResDaemonPacket extends ResillientDaemonPacket {

}
