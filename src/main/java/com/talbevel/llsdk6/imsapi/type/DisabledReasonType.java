package com.talbevel.llsdk6.imsapi.type;

import java.util.Collection;

/**
 * Reason why a user is disabled. Each reason is one bit of the disabled state.
 */
public enum DisabledReasonType {

    ADMIN_DISABLED(1), INACTIVITY(2);

    private final int mask;

    private DisabledReasonType(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

    /**
     * The bits of all the reasons OR-ed together; 0 for none.
     */
    public static int getBitMask(Collection<DisabledReasonType> reasons) {
        int bits = 0;
        if (reasons != null) {
            for (DisabledReasonType reason : reasons) {
                bits |= reason.mask;
            }
        }
        return bits;
    }
}
