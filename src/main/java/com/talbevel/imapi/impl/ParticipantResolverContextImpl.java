package com.talbevel.imapi.impl;

import com.talbevel.imapi.IMEvent;
import com.talbevel.imapi.ParticipantResolverContext;
import com.talbevel.ims.task.TaskSession;

/**
 * This class is readOnlyContext and is used to construct the ParticipantResolverContext
 */

public class ParticipantResolverContextImpl extends EventROContextImpl implements ParticipantResolverContext {

 /**
  *	Creates a ParticipantContext from an IMEvent with the passed in
  *    TaskSession.
   *
   *    @param event - event to use for building this context
   *    @param ts    - Session to establish the context with
   *    @throws Exception
   *
   *    @see com.talbevel.imapi.IMEvent
  */
 public ParticipantResolverContextImpl(IMEvent event, com.talbevel.ims.task.TaskSession ts) throws Exception {

    // All behaviour comes from the read-only EventROContextImpl. This class only adds the
    // ParticipantResolverContext type.
    super(event, ts);
 }
}
