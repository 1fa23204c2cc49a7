/*
 * Defines the server command contract: handlers register under a command string, received messages
 * are dispatched to them, and sendCommand broadcasts a command and its properties to other server
 * instances.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.ims.adapters.ServerCommandHandler;
import com.talbevel.ims.exception.UnknownServerCommandException;

import java.util.Hashtable;

public abstract class ServerCommandService extends Service {

    public ServerCommandService() throws Exception {
        super("ServerCommandService");
    }

    /**
     * Binds a handler to one command name; handleCommand looks it up by the message's command.
     */
    public abstract void addCommandHandler(String action, ServerCommandHandler handler);

    public abstract ServerCommandHandler removeCommandHandler(String action);

    public abstract ServerCommandHandler getCommandHandler(String action);

    /**
     * Declared to throw when the message's command has no handler.
     */
    public abstract void handleCommand(ServerCommandMessage msg) throws UnknownServerCommandException;

    /*
     * Used by components needing to broadcast commands across server instances
     *
     */
    public abstract void sendCommand(String action, Hashtable properties)
            throws Exception;

    /**
     * @return Server identifier / GUID
     */
    public abstract String getServerGuid();


}
