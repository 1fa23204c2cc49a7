package com.talbevel.ims.events;

import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.persistence.Lock;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;

import org.apache.log4j.Logger;

/**
 * For singleton connection types, an existing instance is updated instead of a second one being
 * created.
 */
public class CreateConnectionManagedObjectEvent extends CreateObjectEvent {

    private static final long serialVersionUID = 2360215362221845129L;

    public CreateConnectionManagedObjectEvent (TaskSession ts, ManagedObject obj) throws Exception {
        super(ts, obj);
    }

    public CreateConnectionManagedObjectEvent(TaskSession ts, String name, ManagedObject obj)
            throws Exception {
        super(ts, name, obj);
    }

    /**
     * @see com.talbevel.ims.events.CreateObjectEvent#execute()
     */
    public int execute() throws EventExecuteStateException {
        try {
            ConnectionManagedObject connectionManagedObject = (ConnectionManagedObject) getPrimaryManagedObject();
            if (connectionManagedObject.isSingleton()) {

                ImsEnvironment imsEnvironment = connectionManagedObject.getImsEnvironment();
                Lock connectionMoLock = null;
                try {
                    // Get a lock so that no other thread can get a lock of the same name until you release
                    // this one
                    String connectionType = connectionManagedObject.getConnectionType();
                    // Both the lock name and type are the connection type, scoped to the
                    // environment, so creations of one type in one environment are serialized
                    // across the lookup, update and create.
                    connectionMoLock = PersistenceProviderFactory.getPersistenceProvider(
                            imsEnvironment.getUniqueName())
                            .getLock(connectionType, connectionType, imsEnvironment.getUniqueName());
                    ConnectionManagedObject existingConnectionManagedObject = connectionManagedObject
                            .checkForSingletonObject();
                    // When an instance already exists, it takes this object's values and is saved,
                    // and no new object is created.
                    if (existingConnectionManagedObject != null) {
                        existingConnectionManagedObject._updateFromOther(connectionManagedObject);
                        existingConnectionManagedObject.modifyObject();
                        return 1;
                    }
                    return super.execute();
                }
                finally {
                    // Released in finally so a failed lookup or update does not keep the lock.
                    if (connectionMoLock != null) {
                        connectionMoLock.unlock();
                    }
                }

            }
        } catch (EventExecuteStateException e) {
            throw e;
        } catch (Exception e) {
            Logger.getLogger("ims.events.CreateObjectEvent").error("CreateConnectionManagedObjectEvent", e);
            throw new EventExecuteStateException(this, e);
        }
        // Non-singletons go through the plain create.
        return super.execute();
    }
}
