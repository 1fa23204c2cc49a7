package com.talbevel.llsdk6.imsapi.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.talbevel.sdk.apiutil.SmApiSession;

/**
 * The version of the policy server that a session is connected to, as its session spec reports
 * it, and whether this server can work with it.
 */
public class SmVersionInfo {

    private static final Logger logger = Logger.getLogger(SmVersionInfo.class);

    /** The lowest policy server version that this server works with. */
    private static final VersionInfo MINIMUM_VERSION = new VersionInfo(12, 0, 0, 0, 0);

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    private final VersionInfo _serverVersion;

    private SmVersionInfo(VersionInfo serverVersion) {
        _serverVersion = serverVersion;
    }

    /** Reads the server version from the first dotted number in the session's spec. */
    public static SmVersionInfo getInstance(SmApiSession session) {
        String spec = session.getSessionSpec();
        Matcher m = spec == null ? null : VERSION.matcher(spec);
        return new SmVersionInfo(m != null && m.find() ? new VersionInfo(m.group()) : null);
    }

    /**
     * False when the server reports a version below the minimum. A server that reports no version
     * is taken as compatible.
     */
    public boolean isCompatible() {
        if (_serverVersion == null) {
            logger.debug("Policy server reports no version; taken as compatible");
            return true;
        }
        return _serverVersion.compareTo(MINIMUM_VERSION) >= 0;
    }
}
