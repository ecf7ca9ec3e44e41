package com.parse;

/**
 * Clears the Parse SDK's process-wide state, so that the next Application created in the same
 * test process can initialise Parse again.
 */
public class ParseReset {
    public static void reset() {
        Parse.destroy();
    }
}
