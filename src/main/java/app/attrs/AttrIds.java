package app.attrs;

import com.lorrorex.R;

/**
 * The material theme attributes that ElevationOverlay reads.
 */
public final class AttrIds {
    public static final int ELEVATION_OVERLAY_ENABLED = R.attr.elevationOverlayEnabled;
    public static final int ELEVATION_OVERLAY_COLOR = R.attr.elevationOverlayColor;
    public static final int SURFACE_COLOR = R.attr.colorSurface;
}
