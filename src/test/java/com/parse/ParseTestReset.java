package com.parse;

/**
 * Robolectric makes a new Application, and so a new Parse.initialize, for each test in one class
 * loader; this undoes Parse's set-up after a test, through members that only this package reaches.
 */
public final class ParseTestReset {

    public static void reset() {
        // The queue is paused before it is dropped, so its work stops before Parse is destroyed
        // and the next test initializes it again.
        if (Parse.eventuallyQueue != null) {
            Parse.eventuallyQueue.pause();
            Parse.eventuallyQueue = null;
        }
        Parse.destroy();
    }
}
