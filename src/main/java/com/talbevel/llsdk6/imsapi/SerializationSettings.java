package com.talbevel.llsdk6.imsapi;

import com.talbevel.sdk.apiutil.SmApiSession;

/**
 * The policy server session that API objects use after they were deserialized (they don't carry
 * a session of their own).
 */
public final class SerializationSettings {

    private static volatile SmApiSession activeSession;

    private SerializationSettings() {
    }

    public static SmApiSession getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(SmApiSession session) {
        activeSession = session;
    }
}
