// Stand-in for the place-holder callback of the log manager client library (not served).
package com.ca.elm.client.api;

/**
 * Gives the log manager client the values of the place-holders it finds in a query.
 */
public interface ElmPlaceHolderAccessor {

    String getPlaceHolderValue(String placeHolder);
}
