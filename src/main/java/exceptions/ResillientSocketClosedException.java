package exceptions;

import java.io.IOException;

/**
 * The exception involves about closing sockets.
 */
public class ResillientSocketClosedException extends IOException {
	/**
	 * Only a message is kept; no cause is chained.
	 */
	public ResillientSocketClosedException (String message) {
		super(message);
	} 
}
