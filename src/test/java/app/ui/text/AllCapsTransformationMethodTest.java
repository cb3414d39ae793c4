/*
 * Checks that AllCapsTransformationMethod upper-cases with the locale of the context it is given,
 * and passes a null source through as null.
 */
package app.ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AllCapsTransformationMethodTest {

    @Test
    public void upperCasesByTheContextsLocale() {
        Configuration turkish = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        turkish.setLocale(new Locale("tr", "TR"));
        // Turkish maps i to the dotted capital U+0130, so the result shows whether the context's
        // locale was used and not the default one.
        Context context = RuntimeEnvironment.getApplication().createConfigurationContext(turkish);

        AllCapsTransformationMethod method = new AllCapsTransformationMethod(context);
        assertEquals("\u0130STANBUL", method.getTransformation("istanbul", null).toString());
        assertNull(method.getTransformation(null, null));
    }
}
