package com.talbevel.ims.adapters;

import com.talbevel.ejb.message.ServerCommandMessage;

/**
 * A handler for processing <b>server commands</b>
 * (<b>{@link com.talbevel.ejb.message.ServerCommandMessage}</b>).
 */

public interface ServerCommandHandler {
		
	/**
	 *  Processes the specified server command.
	 */
	public void processCommand(ServerCommandMessage scm);	
}
