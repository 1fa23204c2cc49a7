package com.talbevel.llsdk6.imsapi.abstractinterface;

import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.type.ChangeRuleType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * An object that runs change actions when its members or administrators change.
 */
public interface ChangeActionable {

    public ChangeActionCollection getChangeActions(ChangeRuleType type) throws SmApiException;

    public void setChangeActions(ChangeRuleType type, String actionsXML, boolean validate) throws SmApiException;
}
