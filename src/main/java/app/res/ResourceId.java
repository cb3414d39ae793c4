package app.res;

/**
 * Holds a single resource identifier.
 */
public final class ResourceId {
    public static final int resourceId = 2130968623;
}
