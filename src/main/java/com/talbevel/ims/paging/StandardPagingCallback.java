package com.talbevel.ims.paging;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.paging.PagingCallback;
import com.talbevel.llsdk6.imsimpl.paging.PagingCallbackImpl;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * An implementation of the {@link PagingCallback} to be used for standard call
 * backs. Each page is converted from physical to logical attributes before
 * the user provided callback methods are executed.
 */
public class StandardPagingCallback<M extends ManagedObject>
    extends PagingCallbackImpl<M> implements PagingCallback<M> {

    private LogicalAttributeService laSvc =
        InternalServiceAccessor.getLogicalAttributeService();
    private TaskSession taskSession;

    /** The class logger. */
    private Logger logger =
        Logger.getLogger(getClass());

    /**
     * Constructs the simple callback to wrap the original callback specified
     * into the modified one.
     *
     * @param callback
     *         the original paging call back
     * @param taskSession
     *         the taskSession executing the find
     */
    public StandardPagingCallback(final PagingCallbackImpl<M> callback, 
                                  final TaskSession taskSession)
        throws SmApiException {

        // The wrapped callback's target object and method are reused, so the user's method still
        // runs after preparePage converts the page. A null callback passes null for both to the
        // superclass.
        super(callback != null ? callback.getCallbackObject() : null,
            callback != null ? callback.getCallbackMethod() : null);

        this.taskSession = taskSession;
    }

    @Override
    public void preparePage(List<M> data,
                            SearchContext searchContext) {

        // A failed conversion is only logged. The page still goes on to the user callback in
        // whatever state the conversion left it.
        try {
            laSvc.convertPhysicalToLogical(data, taskSession);
        } catch (Exception e) {
            logger.error("Unable to prepare the page", e);
        }
    }
}
