package com.talbevel.llsdk6.imsimpl.paging;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.utility.TSContext;

import java.io.Serializable;

/**
 * What a search looks for (the scope rule), the attributes it reads, the task session context it
 * runs in and how its results are paged.
 */
public class SearchContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private ScopeRule scopeRule;
    private AttributeRightsCollection requestedAttrs;
    private transient TSContext tsCtx;
    private PagingContext pagingContext;

    public ScopeRule getScopeRule() {
        return scopeRule;
    }

    public void setScopeRule(ScopeRule scopeRule) {
        this.scopeRule = scopeRule;
    }

    public AttributeRightsCollection getRequestedAttrs() {
        return requestedAttrs;
    }

    public void setRequestedAttrs(AttributeRightsCollection requestedAttrs) {
        this.requestedAttrs = requestedAttrs;
    }

    public TSContext getTsCtx() {
        return tsCtx;
    }

    public void setTsCtx(TSContext tsCtx) {
        this.tsCtx = tsCtx;
    }

    /** The paging of the search; a single page without a row limit when none was set. */
    public PagingContext getPagingContext() {
        if (pagingContext == null)
            pagingContext = new BasePagingContext(0, 0);
        return pagingContext;
    }

    public void setPagingContext(PagingContext pagingContext) {
        this.pagingContext = pagingContext;
    }
}
