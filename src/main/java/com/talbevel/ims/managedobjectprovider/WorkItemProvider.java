package com.talbevel.ims.managedobjectprovider;

/**
 * Marker interface for providers of WorkItem objects.
 */
public interface WorkItemProvider
{
};
