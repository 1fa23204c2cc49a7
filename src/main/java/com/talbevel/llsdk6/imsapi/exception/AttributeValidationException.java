package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when an attribute value fails validation. The message id names the localized message;
 * the additional message, when set, is the validator's own text.
 */
public class AttributeValidationException extends SmApiException {

    private String attributeName;
    private String attributeValue;
    private String messageId;
    private String additionalMessage;

    public AttributeValidationException(String attributeName, String attributeValue, String messageId,
            String additionalMessage) {
        super("Validation failed for attribute " + attributeName + ": "
                + (additionalMessage != null ? additionalMessage : messageId));
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.messageId = messageId;
        this.additionalMessage = additionalMessage;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAdditionalMessage() {
        return additionalMessage;
    }
}
