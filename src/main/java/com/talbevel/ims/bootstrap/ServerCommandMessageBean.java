package com.talbevel.ims.bootstrap;

import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.UnknownServerCommandException;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;

/**
 * Consumer of the server-command topic (alias_servercommand_topic): passes each command to the
 * server command service, which calls the handler registered for it.
 */
public class ServerCommandMessageBean implements MessageListener {
    private static final Logger logger = Logger.getLogger("ims.tmt.servercommandservice");

    public void onMessage(Message message) {
        try {
            InternalServiceAccessor.getServerCommandService().handleCommand(new ServerCommandMessage(message));
        } catch (UnknownServerCommandException e) {
            logger.error("Unknown server command received", e);
        }
    }
}
