package com.talbevel.imapi;

/**
 * The interface for the participant resolver context.
 */
public interface ParticipantResolverContext extends EventROContext
{
}
