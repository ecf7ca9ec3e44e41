/*
 * Maps stored integer ids to max-heart-rate formula choices and back. fromId treats any id other
 * than 0 or 1 as MANUAL, so fromId(5) returns MANUAL.
 */
package co.lantavio.motifitshared.common;

public enum MaxHeartRateFormula {
    A(0),
    B(1),
    MANUAL(2);

    private int mId;

    MaxHeartRateFormula(int id) { mId = id; }

    public int getId() { return mId; }

    public static MaxHeartRateFormula fromId(int id) {
        switch(id) {
            case 0: return A;
            case 1: return B;
            default: return MANUAL;
        }
    }
}
