package com.talbevel.ims.exception;

/**
 * Indicates that a tab was configured to display a search page and
 * no search page was specified
 * 
 */
public class NoSearchPageException extends IMSException {
    private String searchPageId;
    private String tab;
    
    // registered message id for this exception 
    private final static String EXCEPION_KEY = "3402";
    
    /**
     * No user message is added, so getMessage returns null. The message id is available only
     * through getKey.
     */
    public NoSearchPageException(String tab, String searchPageId) {
        this.searchPageId = searchPageId;
        this.tab = tab;
    }
    
    /**
     * Always returns "3402". Nothing is formatted from tab or searchPageId.
     */
    public String getKey(){
    	return EXCEPION_KEY;
    }
    
    public String getTab(){
        return tab;
    }
    
    public String getSearchPageId(){
        return searchPageId;
    }
}
