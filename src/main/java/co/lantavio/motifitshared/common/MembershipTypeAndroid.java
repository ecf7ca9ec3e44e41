package co.lantavio.motifitshared.common;

import android.text.TextUtils;
import android.util.Log;

public enum MembershipTypeAndroid {
    TRIAL                ("TRIAL"),
    FREE                 ("FREE"),
    PRO                  ("PRO"),
    MONTHLY              ("MONTHLY"),
    YEARLY               ("YEARLY");

    private final String mName;

    private MembershipTypeAndroid(String name) {
        mName = name;
    }

    /**
     * Each string matches its constant's name, so valueOf in fromString round-trips this output.
     */
    public String toString() {
        return mName;
    }

    // Neat little trick to find an enum value from it's string value.
    public static MembershipTypeAndroid fromString(String text) {
        // TRIAL is returned for null, empty and unrecognised text alike. Matching ignores case
        // because the text is upper-cased first.
        MembershipTypeAndroid result = MembershipTypeAndroid.TRIAL;

        if (!TextUtils.isEmpty(text)) {
            try {
                result = MembershipTypeAndroid.valueOf(text.toUpperCase());
            } catch (IllegalArgumentException e) {
                Log.w("MembershipTypeAndroid", "fromString() exception: " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Given two memberships, produce a new one which represents the best of
     * the two.
     *
     * A PRO membership is card-carrying. It is carried over to any other
     * membership type.
     *
     * A TRIAL membership is only carried over to a FREE membership.
     * (For example, TRIAL + FREE = TRIAL.)
     *
     * Otherwise: MONTHLY + YEARLY = YEARLY, MONTHLY + FREE = MONTHLY,
     * YEARLY + FREE = YEARLY, FREE + FREE = FREE, etc.
     *
     * @param m  One membership.
     * @param n  The other membership.
     * @return A membership which represents the best of the two supplied.
     */
    public static MembershipTypeAndroid getBest(MembershipTypeAndroid m, MembershipTypeAndroid n) {
        // Simple null checks.
        if (m == null) {
            // Two nulls give FREE, unlike fromString, which defaults to TRIAL.
            if (n == null) return FREE;
            else return n;
        }
        if (n == null) return m;

        MembershipTypeAndroid result;

        // The order of these checks is the ranking: PRO, YEARLY, MONTHLY, TRIAL, FREE. Reordering
        // them changes results. For example, TRIAL + MONTHLY = MONTHLY.
        if (m == PRO || n == PRO) result = PRO;
        else if (m == YEARLY || n == YEARLY) result = YEARLY;
        else if (m == MONTHLY || n == MONTHLY) result = MONTHLY;
        else if (m == TRIAL || n == TRIAL) result = TRIAL;
            // If we've got this far, they must both be FREE.
        else result = FREE;

        return result;
    }

}
