package com.talbevel.ims.sms.plugins;

/**
 * The kind of value an SMS gateway parameter takes.
 */
public enum SmsParameterType
{
    TEXT, NUMBER
}
