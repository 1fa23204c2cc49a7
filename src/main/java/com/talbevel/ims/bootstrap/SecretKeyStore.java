/*
 * Keeps an in-memory copy of each environment's key-store password and decrypted dynamic keys, and
 * keeps that copy in step with the database and with other servers. startUp loads each
 * environment's tagged password and uses it to decrypt that environment's stored keys, then
 * registers this object for the three server commands. A local change (storing a key, changing the
 * password, reloading encryption parameters) is written to the database first, then to memory, and
 * is then broadcast through ServerCommandService. processCommand applies the same change on the
 * receiving servers. Key sets are never changed in place: each writer builds a new TreeSet and
 * assigns it, so a reader keeps iterating a set that does not change under it.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.crypto.IAMCrypto;
import com.talbevel.crypto.KeyStoreHandler;
import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.ims.adapters.ServerCommandHandler;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsimpl.DynamicKey;
import com.talbevel.llsdk6.imsimpl.provider.DynamicKeysProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.PasswordsProviderImpl;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class SecretKeyStore extends Service implements KeyStoreHandler, ServerCommandHandler
{
    protected static final String KEY_STORE_LOC = "/com/talbevel/crypto/keystore";
    public static final String SYSTEM_WIDE_PROPERTY_FILE = "identitymanager/systemWideProperties";

    // static member variables
    private static final Logger _log = Logger.getLogger( SecretKeyStore.class );

    /**
     * Message property names. The sender (notifyUpdateKeyDb) and the receiver (processCommand)
     * both read and write these, so both sides must use the same constants.
     */
    public static final String KEY = "KEY";
    public static final String ENVOID = "ENVOID";
    public static final String TIMESTAMP = "TIMESTAMP";
    /**
     * Command names. startUp registers this object as the handler for each of them.
     */
    public static final String ADD_KEY_COMMAND = "ADD_KEY";                             // add a new key
    public static final String UPDATE_ENCRYPTING_PARAMS_COMMAND = "UPDATE_ENCRYPTING_PARAMS";  // update encrypting parameters
    public static final String UPDATE_KEY_DB_PASSWORD_COMMAND = "UPDATE_KEY_DB_PASSWORD";    // update KeyStore's password


    // ------------------------------------------------------------------------
    // member variables:
    private Hashtable<String, EnvironmentKeys> keyStore;            // key is the environment's OID: this is a <OID, EnvironmentKeys> table
    /**
     * Set in startUp. Methods that look up environments through it only work after that.
     */
    private ImsApi imsApi = null;


    // ------------------------------------------------------------------------
    // constructor or factory method
    public SecretKeyStore() throws Exception
    {
        super( "SecretKeyStore" );
        keyStore = new Hashtable<String, EnvironmentKeys>();
        // Registers this instance with IAMCrypto as its key store handler at construction. Lookups
        // made before startUp therefore see an empty table and get null or an empty set.
        com.talbevel.crypto.IAMCrypto.setKeyStoreHandler( this );
    }


    // ------------------------------------------------------------------------
    // public methods

    // ------------------------------------------------------------------------
    public void startUp()
            throws Exception
    {
        // Loads keys for each environment the policy server knows. An environment whose password
        // can't be read is left out of the table, so later key operations on it return false or
        // null.
        imsApi = InternalServiceAccessor.getPolicyServerService().getImsApi();
        Vector environments = imsApi.getImsEnvironments();
        for( Object environment : environments )
        {
            String envId = ((ImsEnvironment)environment).getUniqueName();
            loadKeys( envId );
        }

        // Handlers are registered only when a command service exists. Without one, this server
        // neither receives key updates nor broadcasts its own.
        ServerCommandService service = InternalServiceAccessor.getServerCommandService();
        if( service != null )
        {
            service.addCommandHandler( UPDATE_ENCRYPTING_PARAMS_COMMAND, this );
            service.addCommandHandler( ADD_KEY_COMMAND, this );
            service.addCommandHandler( UPDATE_KEY_DB_PASSWORD_COMMAND, this );
        }
    }


    // ------------------------------------------------------------------------
    public void shutdown()
            throws Exception
    {
    }


    // ------------------------------------------------------------------------
    public void processCommand( ServerCommandMessage message )
    {
        try
        {
            // Runs on servers that receive another server's broadcast. The sender has already
            // changed its own state, and ServerCommandServiceImpl drops a server's own messages.
            String command = message.getCommand();
            if ( UPDATE_KEY_DB_PASSWORD_COMMAND.equals( command ))
            {
                _log.debug( UPDATE_KEY_DB_PASSWORD_COMMAND + message.getMessageID() );

                // A message without an environment id is ignored.
                String envUniqueId = message.getStringProperty( ENVOID );
                if ( envUniqueId != null )
                {
                    EnvironmentKeys environmentKeys = keyStore.get( envUniqueId );
                    // An unknown environment gets a new entry with an empty key set. This matches
                    // what updateKeyStorePassword creates for a first password on the sending
                    // server.
                    if ( environmentKeys == null )
                        environmentKeys = new EnvironmentKeys();
                    byte[] encryptedPassword = message.getStringProperty( KEY ).getBytes();
                    // The password arrives tagged-encrypted, as updateKeyStorePassword sent it. It
                    // is decrypted with the environment-independent instance, the one obtained
                    // with a null environment.
                    IAMCrypto crypto = IAMCrypto.getInstance( null, 3 );
                    byte[] password = crypto.decryptTaggedData( new String( encryptedPassword, "UTF-8" )).getBytes( "UTF-8" );
                    environmentKeys.password = password;
                    // An existing entry was changed in place above, so only a new entry needs to
                    // be put.
                    if ( !keyStore.containsKey( envUniqueId ))
                        keyStore.put( envUniqueId, environmentKeys );
                }
            }
            else if ( ADD_KEY_COMMAND.equals( command ))
            {
                _log.debug( ADD_KEY_COMMAND + message.getMessageID() );

                String envUniqueId = message.getStringProperty( ENVOID );
                if ( envUniqueId != null )
                {
                    String alias = message.getStringProperty( TIMESTAMP );
                    // The key is still encrypted with the environment's key-store password;
                    // addEnvironmentDynamicKey decrypts it.
                    byte[] encryptedKey = message.getStringProperty( KEY ).getBytes();
                    addEnvironmentDynamicKey( envUniqueId, alias, encryptedKey );
                }
            }
            else if ( UPDATE_ENCRYPTING_PARAMS_COMMAND.equals( command ))
            {
                _log.debug( UPDATE_ENCRYPTING_PARAMS_COMMAND + message.getMessageID() );
                // Only the crypto parameters are reloaded here. The sending server has already
                // rewritten the stored passwords in the database.
                IAMCrypto.loadParameters();
            }
        }
        catch ( UnsupportedEncodingException jme )
        {
            // Failures are logged and the command is dropped; nothing is reported back to the
            // sender.
            _log.error( (Throwable)jme );
        }
        catch( JMSException jme )
        {
            _log.error( (Throwable)jme );
        }
    }


    // ------------------------------------------------------------------------
    private synchronized void addEnvironmentDynamicKey( String envUniqueId, String alias,
                                                        byte[] encryptedKey )
    {
        // Synchronized on this, the same lock storeSecretKey holds while swapping the key set, so
        // a local add and a received add cannot drop each other's key. If the environment is not
        // in the table, the received key is discarded.
        EnvironmentKeys environmentKeys = keyStore.get( envUniqueId );
        if ( environmentKeys != null )
        {
            byte[] password = environmentKeys.password;
            IAMCrypto crypto = IAMCrypto.getInstance( envUniqueId, 3,
                                                          password );
            // Decrypts with this server's in-memory password for the environment, so it must match
            // the sender's password. Earlier UPDATE_KEY_DB_PASSWORD broadcasts keep the two in
            // step.
            byte[] key = crypto.getDecryptedDataWithKey( encryptedKey );
            // Copy, add, then assign: a reader holding the old set keeps iterating it unchanged.
            TreeSet<DynamicKey> dynamicKeys = new TreeSet<>( environmentKeys.keys );
            // The algorithm is the last character of the alias, and the characters before it
            // are the time stamp. Example: "12345A" gives algorithm 'A' and time
            // stamp "12345". An empty alias throws StringIndexOutOfBoundsException.
            char algorithm = alias.charAt( alias.length() - 1 );
            dynamicKeys.add( new DynamicKey( alias.substring( 0, alias.length() - 1), algorithm,
                                             new String( key )));
            environmentKeys.keys = dynamicKeys;
        }
    }

    // ------------------------------------------------------------------------
    public void notifyUpdateKeyDb( String envId, String timeStamp, String encryptedKey,
            String command )
    {
        // With no command service the call does nothing.
        ServerCommandService service = InternalServiceAccessor.getServerCommandService();
        if( service != null )
        {
            _log.debug( "Notifying UpdateKeyDb for environment " + envId );
            try
            {
                Hashtable props = new Hashtable();
                props.put( ENVOID, envId );
                props.put( TIMESTAMP, timeStamp );
                props.put( KEY, encryptedKey );
                // Any exception from sendCommand is logged and swallowed, so callers' results do
                // not depend on delivery.
                service.sendCommand( command, props );
            }
            catch( Exception jme )
            {
                _log.error( (Throwable)jme );
            }
        }
    }


    // ------------------------------------------------------------------------
    public String getKeyStorePassword( String envId )
    {
        // Returns null for an unknown environment or one without a password. The bytes become a
        // String with the platform default charset, as loadKeys and updateKeyStorePassword used
        // when storing them.
        EnvironmentKeys environmentKeys = keyStore.get( envId );
        if ( environmentKeys == null )
            return null;
        byte[] password = environmentKeys.password;
        if ( password == null )
            return null;
        return new String( password );
    }

    // ------------------------------------------------------------------------
    private String getEnvironmentPassword( String envId )
    {
        // Returns null in three cases: the environment has no password provider, no password is
        // stored, or any step throws (the exception is logged). loadKeys treats all three the same
        // way.
        try
        {
            // get the KeyStore password for that environment
            ImsEnvironment env = imsApi.getImsEnvironment( envId );
            PasswordsProviderImpl passwordProv = (PasswordsProviderImpl) env
                    .getManagedObjectProvider( PasswordsProviderImpl.getObjectType() );
            if ( passwordProv == null )
                return null;
            String encryptedPassword = passwordProv.getEnvironmentPassword( envId );
            if ( encryptedPassword == null )
                return null;

            // decrypt the KeyStore password
            IAMCrypto crypto = IAMCrypto.getInstance( null, 3 );
            return crypto.decryptTaggedData( encryptedPassword );
        }
        catch( Exception jme )
        {
            _log.error( (Throwable)jme );
            return null;
        }

    }

    // ------------------------------------------------------------------------
    private void loadKeys( String envId )
    {
        try
        {
            // get the KeyStore password for that environment
            String keyStorePass = getEnvironmentPassword( envId );
            // Without a password the environment is not added to the table at all.
            if ( keyStorePass == null )
                return;
            EnvironmentKeys environmentKeys = new EnvironmentKeys();
            environmentKeys.password = keyStorePass.getBytes();

            // Starts empty, so an environment without a keys provider still gets an entry, with an
            // empty key set.
            Collection<DynamicKey> keys = new TreeSet<>();
            IAMCrypto crypto = IAMCrypto.getInstance( envId, 3, environmentKeys.password );
            ImsEnvironment env = imsApi.getImsEnvironment( envId );
            DynamicKeysProviderImpl keysProv = (DynamicKeysProviderImpl) env
                    .getManagedObjectProvider( DynamicKeysProviderImpl.getObjectType() );

            if ( keysProv != null )
            {
                Collection<DynamicKey> encryptedKeys =
                        keysProv.getEnvironmentKeys( envId );

                for( DynamicKey encryptedKey : encryptedKeys )
                {
                    // Each stored key is decrypted with this environment's password and kept in
                    // plain form in memory, with its time stamp and algorithm unchanged.
                    String key = new String( crypto.getDecryptedDataWithKey(encryptedKey.key.getBytes()));
                    keys.add( new DynamicKey( encryptedKey.timeStamp, encryptedKey.algorithm,
                                              key ));
                }
            }
            environmentKeys.keys = keys;
            // The entry is put only after every key has been decrypted. Any failure is logged and
            // leaves the table as it was for this environment.
            keyStore.put( envId, environmentKeys );
        }
        catch( Exception jme )
        {
            _log.error( (Throwable)jme );
        }
    }


    // ------------------------------------------------------------------------
    public String[] getCurrentSecretKeyPasswordAndId( String imsEnvId, char algorithm )
    {
        // Returns a two-element array {time stamp, key} for the last key in the set's order that
        // has the given algorithm. Returns null for a null or unknown environment, or when no key
        // has that algorithm.
        if ( imsEnvId == null )
            return null;

        EnvironmentKeys environmentKeys = keyStore.get( imsEnvId );
        if ( environmentKeys != null )
        {
            // newest key for the algorithm first
            TreeSet<DynamicKey> dynamicKeys = (TreeSet) environmentKeys.keys;
            // The cast above holds because every writer in this class assigns a TreeSet;
            // descendingIterator walks from the end of the set's order.
            Iterator<DynamicKey> it = dynamicKeys.descendingIterator();
            while( it.hasNext() )
            {
                DynamicKey dynamicKey = it.next();
                if( dynamicKey.algorithm == algorithm )
                {
                    String[] timeAndKey = new String[2];
                    timeAndKey[0] = dynamicKey.timeStamp;
                    timeAndKey[1] = dynamicKey.key;
                    return timeAndKey;
                }
            }
        }
        return null;
    }


    // ------------------------------------------------------------------------
    public byte[] getSecretKeyPasswordById( String imsEnvId, char algorithm, String keyId )
    {
        // Looks for the key whose time stamp equals keyId and whose algorithm matches.
        Collection<DynamicKey> dynamicKeys = getSecretKeys( imsEnvId );
        if( dynamicKeys != null )
        {
            for( DynamicKey dynamicKey : dynamicKeys )
            {
                // Keys with smaller time stamps are skipped, and the first larger one ends the
                // search with null; this relies on the set iterating in ascending time-stamp
                // order. Example: searching "200" over "100", "200", "300" skips "100", checks the
                // "200" entries, and stops at "300".
                int compareKeys = dynamicKey.timeStamp.compareTo( keyId );
                if( compareKeys < 0 )
                    continue;
                if( compareKeys > 0 )
                    return null;

                // Several keys can share a time stamp with different algorithms, so a matching
                // stamp with the wrong algorithm keeps the loop going.
                if( dynamicKey.algorithm == algorithm )
                    return dynamicKey.key.getBytes();
            }
        }
        else
            return null;

        return null;
    }

    // ------------------------------------------------------------------------
    public Collection<DynamicKey> getSecretKeys( String imsEnvId )
    {
        // Returns an empty set for a null or unknown environment, otherwise the live set itself.
        // Writers in this class replace the set rather than change it, so the returned set stays
        // fixed while a caller iterates it.
        Collection<DynamicKey> dynamicKeys = new TreeSet<>();
        if( imsEnvId != null )
        {
            EnvironmentKeys environmentKeys = keyStore.get( imsEnvId );
            if ( environmentKeys != null )
                dynamicKeys = environmentKeys.keys;
        }
        return dynamicKeys;
    }


    // ------------------------------------------------------------------------
    private void reEncryptKeys( byte[] newStorePass, String imsEnvId, DynamicKeysProviderImpl pp )
            throws Exception
    {
        // Encrypts each in-memory plain key under the new password and overwrites its stored row,
        // matched by environment, time stamp and algorithm. It expects an entry for the
        // environment; updateKeyStorePassword calls it only when one exists.
        EnvironmentKeys environmentKeys = keyStore.get( imsEnvId );
        Collection<DynamicKey> dynamicKeys = environmentKeys.keys;
        IAMCrypto crypto = IAMCrypto.getInstance( imsEnvId, 3,
                                                  newStorePass );
        for( DynamicKey dynamicKey : dynamicKeys )
        {
            String encryptedKey = crypto.getEncryptedDataWithKey( dynamicKey.key );
            pp.updateDynamicKey( imsEnvId, dynamicKey.timeStamp, dynamicKey.algorithm,
                                 encryptedKey );
        }
    }

    // ------------------------------------------------------------------------
    public boolean updateEncryptingParameters()
    {
        // Parameters are reloaded first so that the passwords below are encrypted under the new
        // parameters.
        IAMCrypto.loadParameters();
        try
        {
            // For each loaded environment, the plain in-memory password is tag-encrypted again and
            // stored. Environments without a password provider are skipped.
            for( String envId: keyStore.keySet() )
            {
                ImsEnvironment env = imsApi.getImsEnvironment( envId );
                PasswordsProviderImpl passwordProv = (PasswordsProviderImpl) env
                        .getManagedObjectProvider( PasswordsProviderImpl.getObjectType() );
                if ( passwordProv != null )
                {
                    EnvironmentKeys environmentKeys = keyStore.get( envId );
                    IAMCrypto crypto = IAMCrypto.getInstance( null, 3 );
                    String encryptedPassword = crypto.encryptDataWithTag( environmentKeys.password );
                    passwordProv.updateEnvironmentPassword( envId, encryptedPassword );
                }
            }
            // The empty environment, time stamp and key are not read by receivers, which only
            // reload parameters.
            notifyUpdateKeyDb( "", "", "", UPDATE_ENCRYPTING_PARAMS_COMMAND );
        }
        catch( Exception jme )
        {
            _log.error( (Throwable)jme );
            // A failure part-way through returns false after the earlier environments have already
            // been rewritten.
            return false;
        }

        return true;
    }


    // ------------------------------------------------------------------------
    public boolean updateKeyStorePassword( String keyStorePass, String imsEnvId )
    {
        boolean isPassUpdated = false;
        // A null environment, or a null or empty password, returns false without doing anything.
        if ( !(imsEnvId == null || keyStorePass == null || keyStorePass.length() == 0) )
        {
            try
            {
                EnvironmentKeys environmentKeys = keyStore.get( imsEnvId );

                ImsEnvironment env = imsApi.getImsEnvironment( imsEnvId );
                byte[] keyStorePassword = keyStorePass.getBytes();
                IAMCrypto crypto = IAMCrypto.getInstance( null, 3 );
                // The password is stored and broadcast tagged-encrypted with the
                // environment-independent instance, the form that getEnvironmentPassword and
                // processCommand decrypt.
                String encryptedPassword = crypto.encryptDataWithTag( keyStorePassword );
                PasswordsProviderImpl passwordProv = (PasswordsProviderImpl) env
                        .getManagedObjectProvider( PasswordsProviderImpl.getObjectType() );
                if ( passwordProv != null )
                {
                    // A first password for an environment inserts a row and creates an empty
                    // entry; there are no keys yet to re-encrypt.
                    if ( !keyStore.containsKey( imsEnvId ))
                    {
                        passwordProv.insertEnvironmentPassword( imsEnvId, encryptedPassword );
                        environmentKeys = new EnvironmentKeys();
                        keyStore.put( imsEnvId, environmentKeys );
                    }
                    else
                    {
                        // Changing an existing password also rewrites every stored key under the
                        // new password, so the database keys stay readable with it.
                        passwordProv.updateEnvironmentPassword( imsEnvId, encryptedPassword );
                        DynamicKeysProviderImpl keysProv = (DynamicKeysProviderImpl) env
                                .getManagedObjectProvider( DynamicKeysProviderImpl.getObjectType() );
                        if ( keysProv != null )
                        {
                            reEncryptKeys( keyStorePassword, imsEnvId, keysProv );
                        }
                    }

                    // Memory is updated only after the database calls return, so an exception
                    // before this point keeps the old password in memory and returns false.
                    environmentKeys.password = keyStorePassword;
                }
                // Sent even when there is no password provider. In that case nothing was stored,
                // yet true is still returned.
                notifyUpdateKeyDb( imsEnvId, "", encryptedPassword, UPDATE_KEY_DB_PASSWORD_COMMAND );
                // sent notification to other servers in this env.
                // in messaging system (if deployed)
            }
            catch( Exception jme )
            {
                _log.error( (Throwable)jme );
                return false;
            }
            isPassUpdated = true;
        }
        return isPassUpdated;
    }


    // ------------------------------------------------------------------------
    public boolean addKeyPassword( byte[] key, String imsEnvId, char algorithm )
    {
        // The key bytes become a String with the platform default charset.
        return storeSecretKey( new String(key), imsEnvId, algorithm );
    }

    public boolean addFIPSKey( byte[] key, String imsEnvId )
    {
        // Same as addKeyPassword, with the algorithm fixed to 'A'.
        return storeSecretKey( new String(key), imsEnvId, 'A' );
    }


    // ------------------------------------------------------------------------
    // private methods
    private boolean storeSecretKey( String key, String imsEnvId, char algorithm )
    {
        // Requires a loaded environment that has a password; otherwise returns false.
        if ( imsEnvId == null )
            return false;
        EnvironmentKeys environmentKeys = keyStore.get( imsEnvId );
        if ( environmentKeys == null )
            return false;
        byte[] password = environmentKeys.password;
        if ( password == null )
            return false;

        // The alias is the current time in milliseconds as a decimal string, and it serves as the
        // key's time stamp.
        String alias = Long.toString( (new Date()).getTime() );
        // Two calls in the same millisecond for the same algorithm would share an alias, so the
        // second one returns false.
        if ( getSecretKeyPasswordById( imsEnvId, algorithm, alias ) != null )
            return false;

        boolean status = false;
        try
        {
            IAMCrypto crypto = IAMCrypto.getInstance( imsEnvId, 3, password );
            String encryptedKey = crypto.getEncryptedDataWithKey( key );        // encrypt the new key
            ImsEnvironment env = imsApi.getImsEnvironment( imsEnvId );
            DynamicKeysProviderImpl keysProv = (DynamicKeysProviderImpl) env
                    .getManagedObjectProvider( DynamicKeysProviderImpl
                                                       .getObjectType() );
            // Without a keys provider, the key is only kept in memory and broadcast, not stored.
            if ( keysProv != null )                                 // store the new key in the DB
                keysProv.insertDynamicKey( imsEnvId, alias, algorithm, encryptedKey );
            // Same lock as addEnvironmentDynamicKey. Copy, add and assign leaves the set a reader
            // already holds unchanged.
            synchronized( this )
            {
                TreeSet<DynamicKey> dynamicKeys = new TreeSet<>( environmentKeys.keys );  // add the new key to current KeyStore
                dynamicKeys.add( new DynamicKey( alias, algorithm, key ));
                environmentKeys.keys = dynamicKeys;
            }

            status = true;
            // The algorithm is appended to the alias for the broadcast. For example, alias "500"
            // with 'B' is sent as "500B", which addEnvironmentDynamicKey splits back apart.
            notifyUpdateKeyDb( imsEnvId, alias + algorithm, encryptedKey, ADD_KEY_COMMAND );
        }
        catch( Exception jme )
        {
            _log.error( (Throwable)jme );
        }

        return status;
    }


    /**
     * Holds one environment's plain key-store password and its decrypted keys.
     */
    class EnvironmentKeys
    {
        private byte[] password;
        /**
         * Volatile, so a newly assigned set is visible to threads that read it without the lock,
         * such as getSecretKeys and getCurrentSecretKeyPasswordAndId.
         */
        private volatile Collection<DynamicKey> keys = new TreeSet<>();


                // ------------------------------------------------------------------------
        public Comparator<DynamicKey> comparator()
        {
            // Orders by time-stamp string, compared character by character, then by the difference
            // of the algorithm characters. For example, ("200", 'B') sorts after ("200", 'A') with
            // a result of 1.
            return new Comparator<DynamicKey>()
            {
                // time stamps in ascending order, then by algorithm
                public int compare( DynamicKey dk1, DynamicKey dk2 )
                {
                    int stamps = dk1.timeStamp.compareTo( dk2.timeStamp );
                    if ( stamps != 0 )
                        return stamps;
                    return dk1.algorithm - dk2.algorithm;
                }

                public boolean equals( Object obj )
                {
                    if (!(obj instanceof DynamicKey))
                        return false;
                    return super.equals( obj );
                }
            };
        }
    }
}
