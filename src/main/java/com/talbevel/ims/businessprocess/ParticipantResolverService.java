package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.ParticipantResolverAdapter;
import com.talbevel.ims.bootstrap.Service;

import java.util.Hashtable;

public abstract class ParticipantResolverService
    extends Service

{

  /**
   * The constructor.
   *
   * @exception Exception If it fails, an exception is thrown describing the cause.
   */
  public ParticipantResolverService() throws Exception
  {
    super( "ParticipantResolverService" );
  }

  /**
   * This method returns a hashtable of ParticipantResolverAdapters for a given imsEnv.
   *
   * @param imsOID The OID of the ims environment.
   *
   * @return Hashtable
   */
  public abstract Hashtable getParticipantResolversByEnvironment
      ( String imsOID);

  /**
   * This method returns an a ParticipantResolverAdapters for a given ims environment and name.  The
   * result is a ParticipantResolverAdapter is it exists or null if it doesn't.
   *
   * @param imsOID the imsOID of the participant resolver.
   * @param participantResolverName the name of the participant resolver.
   *
   * @return The object.  If he resolver doesn't exist, return a null.
   */
  public abstract ParticipantResolverAdapter getParticipantResolverByName
      ( String imsOID, String participantResolverName);
}
