package cn.alderio.kingcompass.utils;

import java.util.Locale;

public class AngleFormatter {
    /**
     * Format angle
     *
     * @param angle angle in decimal degrees
     * @return degrees, minutes and seconds
     */
    public static String formatDegrees(double angle) {
        // Truncates toward zero. For example, 12.5 gives degrees 12, minutes 30.0, min 30 and sec
        // 0.0, so "12°30'0.0"".
        int degrees = (int) angle;
        double minutes = (angle - degrees) * 60d;
        int min = (int) (minutes % 60);
        float sec = (float) ((minutes - min) * 60d % 60d);
        return String.format(Locale.getDefault(), "%d°%02d'%.1f\"", degrees, min, sec);
    }
}
