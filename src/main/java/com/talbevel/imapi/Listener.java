/*
 * Holds three distinct int constants, 0 to 2, inherited by implementing classes.
 */
package com.talbevel.imapi;

public interface Listener
{
    public final int CONTINUE=0;
    public final int RETURN=1;
    public final int BREAK=2;
}
