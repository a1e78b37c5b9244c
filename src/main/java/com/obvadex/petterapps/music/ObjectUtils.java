package com.obvadex.petterapps.music;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    static boolean areEqual(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
