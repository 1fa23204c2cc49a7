package com.talbevel.ims;

//marker type
public interface WaitEvent
{
}
