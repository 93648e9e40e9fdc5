/*
 * Fixed integer resource IDs of the two text-size dimensions read by the overlay paints.
 */
package net.calvivik.memory;

public final class ResourceIds {

    public static final class Dimens {
        public static final int big_text = 2131099729;
        public static final int small_text = 2131099783;
    }
}
