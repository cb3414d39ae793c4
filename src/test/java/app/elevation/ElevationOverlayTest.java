/*
 * Checks that ElevationOverlay changes only the theme's surface colour, and only in a theme that
 * enables the overlay. It also checks that ThemeColors resolves attributes with a fallback or an
 * exception and blends two colours. Every context comes from a Material Components theme through
 * themed().
 */
package app.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.attrs.AttrIds;
import app.theme.ThemeColors;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayTest {

    /**
     * Wraps the application in the given theme so attribute lookups read that theme instead of the
     * application's own.
     */
    private static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    @Test
    public void overlaysOnlyTheSurfaceColourWhenTheThemeEnablesIt() {
        Context dark = themed(com.google.android.material.R.style.Theme_MaterialComponents);
        ElevationOverlay overlay = new ElevationOverlay(dark);
        int surface = ThemeColors.resolveAttribute(dark, AttrIds.SURFACE_COLOR, 0);
        float density = dark.getResources().getDisplayMetrics().density;

        assertTrue(overlay.isEnabled());
        assertEquals(0f, overlay.calculateOverlayAlpha(0), 0f);
        // One dp of elevation is density pixels, so the expected alpha is (4.5 × ln 2 + 2) / 100,
        // about (3.119 + 2) / 100 = 0.0512; zero elevation gives zero alpha.
        assertEquals((4.5f * (float) Math.log1p(1) + 2f) / 100f, overlay.calculateOverlayAlpha(density), 1e-6f);

        int lifted = overlay.overlay(surface, 8 * density);
        assertTrue(lifted != surface);
        // A colour other than the surface, here red, comes back unchanged even at 8 dp.
        assertEquals(Color.RED, overlay.overlay(Color.RED, 8 * density));
        // The background's own alpha survives the blend.
        int translucentSurface = (surface & 0x00FFFFFF) | 0x80000000;
        assertEquals(0x80, Color.alpha(overlay.compositeOverlay(translucentSurface, 8 * density)));
        assertEquals(0x80, Color.alpha(overlay.overlay(translucentSurface, 8 * density)));

        // The light theme is expected not to enable the overlay, so its surface passes through
        // untouched.
        Context light = themed(com.google.android.material.R.style.Theme_MaterialComponents_Light);
        ElevationOverlay disabled = new ElevationOverlay(light);
        int lightSurface = ThemeColors.resolveAttribute(light, AttrIds.SURFACE_COLOR, 0);
        assertFalse(disabled.isEnabled());
        assertEquals(lightSurface, disabled.overlay(lightSurface, 8 * density));
    }

    @Test
    public void themeColorsResolveWithFallbackAndBlend() {
        Context app = RuntimeEnvironment.getApplication();
        Context dark = themed(com.google.android.material.R.style.Theme_MaterialComponents);
        // The plain application context is expected to lack the overlay colour attribute, so the
        // fallback 42 comes back; a view in the dark theme resolves the same surface as its
        // context.
        assertEquals(42, ThemeColors.resolveAttribute(app, AttrIds.ELEVATION_OVERLAY_COLOR, 42));
        assertEquals(ThemeColors.resolveAttribute(dark, AttrIds.SURFACE_COLOR, 0),
                ThemeColors.resolveViewAttributeOr(new View(dark), AttrIds.SURFACE_COLOR, 42));
        assertThrows(IllegalArgumentException.class,
                () -> ThemeColors.resolveViewAttribute(new View(app), AttrIds.ELEVATION_OVERLAY_COLOR));

        // Half of opaque white over black gives mid grey, opaque.
        int grey = ThemeColors.blendColors(Color.BLACK, Color.WHITE, 0.5f);
        // Each channel is 0 + (255 − 0) × 0.5 = 127.5, which the assertion expects as 0x80, while
        // the alpha of the two opaque inputs stays 0xFF.
        assertEquals(0xFF808080, grey);
        assertEquals(Color.BLACK, ThemeColors.blendColors(Color.BLACK, Color.WHITE, 0f));
    }
}
