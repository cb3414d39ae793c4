package app.res;

/**
 * Holds a single resource identifier.
 */
public final class ResourceId {
    static {
        resourceId = 2130968623;
    }

    /**
     * Set once in the static initializer and final afterwards.
     */
    public static final int resourceId;
}
