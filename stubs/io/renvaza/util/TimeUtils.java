// Stand-in for the framework's TimeUtils.
package io.renvaza.util;

public final class TimeUtils {
    private TimeUtils() {
    }

    /** The first multiple of interval after time. */
    public static long nextTimeout(long time, long interval) {
        return (time / interval + 1) * interval;
    }
}
