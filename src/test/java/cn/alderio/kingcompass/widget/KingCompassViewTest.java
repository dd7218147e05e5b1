/*
 * Checks KingCompassView by reading its private fields through reflection and by drawing it into a
 * bitmap under native graphics to test single pixel colours. The view is built either directly,
 * with an attribute set or none, or from the light layout under the AppTheme_LightBlue theme.
 */
package cn.alderio.kingcompass.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import cn.alderio.kingcompass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KingCompassViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Object field(View view, String name) {
        return ReflectionHelpers.getField(view, name);
    }

    @Test
    public void attributesAreReadByTheirIndices() {
        // Each attribute gets a distinct value, so a value read through the wrong index lands in
        // the wrong field and fails its assertion; px values pass through unchanged as floats.
        KingCompassView view = new KingCompassView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.crossColor, "#ff000001")
                .addAttribute(R.attr.needleWidth, "7px")
                .addAttribute(R.attr.tickNorthColor, "#ff000012")
                .addAttribute(R.attr.tickSouthLength, "19px")
                .addAttribute(R.attr.ringOffset, "21px")
                .addAttribute(R.attr.tickSouthWidth, "28px")
                .addAttribute(R.attr.arrowColor, "#ff000029")
                .build());
        assertEquals(0xff000001, field(view, "crossColor"));
        assertEquals(7f, field(view, "needleWidth"));
        assertEquals(0xff000012, field(view, "tickNorthColor"));
        assertEquals(19f, field(view, "tickSouthLength"));
        assertEquals(21f, field(view, "ringOffset"));
        assertEquals(28f, field(view, "tickSouthWidth"));
        assertEquals(0xff000029, field(view, "arrowColor"));
    }

    @Test
    public void lightLayoutDialIsDrawnAndTurns() {
        View layout = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_LightBlue))
                .inflate(R.layout.activity_main_light, null);
        KingCompassView view = layout.findViewById(R.id.compass_view);
        assertEquals(0xFF212121, field(view, "labelColor"));
        // A height spec of 0 is UNSPECIFIED with size 0; layout() then fixes the view at 240 by
        // 240 pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), 0);
        view.layout(0, 0, 240, 240);

        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(0xFF37474F, bitmap.getPixel(160, 160));
        // The south tick is at the bottom until the dial turns half a circle.
        assertEquals(0xFF4095EE, bitmap.getPixel(120, 215));
        view.setRotateDegree(180);
        view.draw(new Canvas(bitmap));
        // After the half turn the same pixel shows a different colour, so the drawing follows the
        // rotation.
        assertEquals(0xFFEB001F, bitmap.getPixel(120, 215));
    }

    @Test
    public void readingFollowsTheHeadingSectors() {
        KingCompassView view = new KingCompassView(context, null);
        // The reading is the rotation negated and brought into 0 to 359: rotation 158 reads 202°,
        // 157 reads 203°, and 0.4 reads 0°, not 360°. Sectors are 45° wide around each direction,
        // so 22 is still N and 23 is NE.
        float[] rotations = {0, -22, -23, -67, -68, -112, -113, -157, -158, 158, 157, 113, 112, 68, 67, 23, 22, 0.4f};
        String[] readings = {"0° N", "22° N", "23° NE", "67° NE", "68° E", "112° E", "113° SE", "157° SE", "158° S",
                "202° S", "203° SW", "247° SW", "248° W", "292° W", "293° NW", "337° NW", "338° N", "0° N"};
        for (int i = 0; i < rotations.length; i++) {
            view.setRotateDegree(rotations[i]);
            assertEquals(readings[i], view.getReadingDegree());
        }
    }
}
