package app.elevation;

import android.content.Context;
import android.graphics.Color;

import app.theme.ThemeColors;
import app.attrs.AttrIds;
import androidx.core.graphics.ColorUtils;
import app.resources.AttrResolver;

/**
 * Composites an overlay color over the surface color, with an alpha that grows with elevation.
 */
public class ElevationOverlay {

  /**
   * All theme values and the density are read once at construction.
   */
  private final boolean enabled;
  private final int overlayColor;
  private final int surfaceColor;
  private final float density;

  public ElevationOverlay(Context context) {
    this.enabled = AttrResolver.resolveBoolean(context, AttrIds.ELEVATION_OVERLAY_ENABLED, false);
    this.overlayColor = ThemeColors.resolveAttribute(context, AttrIds.ELEVATION_OVERLAY_COLOR, 0);
    this.surfaceColor = ThemeColors.resolveAttribute(context, AttrIds.SURFACE_COLOR, 0);
    this.density = context.getResources().getDisplayMetrics().density;
  }

  private boolean isSurfaceColor(int backgroundColor) {
    // The background's alpha is forced to opaque before the comparison, so a translucent surface
    // color still matches. surfaceColor itself is compared as resolved.
    return ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor;
  }

  /**
   * Returns the elevation overlay alpha value for the given elevation value.
   *
   * @param elevation the elevation value
   * @return the alpha value to be applied to the elevation overlay
   */
  public float calculateOverlayAlpha(float elevation) {
    // Zero or negative elevation, or a non-positive density, gives no overlay. This also keeps the
    // division below from using a zero density.
    if (density <= 0 || elevation <= 0) {
      return 0;
    }
    // Elevation is converted from pixels to dp first. At density 2, 2 px is 1 dp, so 4.5 * ln 2 +
    // 2 ≈ 5.12 percent, giving an alpha of about 0.051.
    float alphaPercentage = (4.5f * (float) Math.log1p(elevation / density) + 2f) / 100f;
    // Capped at fully opaque.
    return Math.min(alphaPercentage, 1f);
  }

  /**
   * Composites the overlay color over the opaque background color with the alpha for the given
   * elevation, keeping the background's original alpha.
   *
   * @param backgroundColor the background color to be overlaid with the overlay color.
   * @param elevation the elevation value
   * @return the composited color
   */
  public int compositeOverlay(int backgroundColor, float elevation) {
    float alphaProgress = calculateOverlayAlpha(elevation);
    // The blend is done on an opaque color and the original alpha is put back afterwards, so the
    // overlay never changes the background's transparency.
    int backgroundAlpha = Color.alpha(backgroundColor);
    backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255);
    int opaqueColor = ThemeColors.blendColors(backgroundColor, overlayColor, alphaProgress);
    return ColorUtils.setAlphaComponent(opaqueColor, backgroundAlpha);
  }

  /**
   * If the overlay is enabled and the <code>backgroundColor</code> is the surface color, returns a
   * new color composited with the elevation overlay. Otherwise, the <code>backgroundColor</code>
   * is returned as-is.
   *
   * @param backgroundColor the background color to be overlaid.
   * @param elevation the elevation used to determine the overlay alpha.
   * @return the composited color, or the original <code>backgroundColor</code>.
   */
  public int overlay(int backgroundColor, float elevation) {
    // Only surface-colored backgrounds are changed. Any other color is returned untouched, even
    // when the overlay is enabled.
    if (enabled && isSurfaceColor(backgroundColor)) {
      return compositeOverlay(backgroundColor, elevation);
    }
    return backgroundColor;
  }

  /** Returns whether the overlay is enabled. */
  public boolean isEnabled() {
    return enabled;
  }
}
