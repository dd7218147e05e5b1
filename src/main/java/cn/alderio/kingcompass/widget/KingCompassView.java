package cn.alderio.kingcompass.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import cn.alderio.kingcompass.R;

import java.util.Locale;

/**
 * King Compass View.
 * <p>
 * To get the degree, just add a {@link KingCompassManager}.
 */
public class KingCompassView extends View {

    /**
     * Paint to draw elements.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Arrow.
     */
    private final Path arrowPath = new Path();


    /**
     * Two.
     */
    @ColorInt
    private int tick2Color;
    private float tick2Width;
    private float tick2Length;

    /**
     * Five.
     */
    @ColorInt
    private int tick5Color;
    private float tick5Width;
    private float tick5Length;

    /**
     * Ten.
     */
    @ColorInt
    private int tick10Color;
    private float tick10Width;
    private float tick10Length;

    /**
     * Thirty.
     */
    @ColorInt
    private int tick30Color;
    private float tick30Width;
    private float tick30Length;

    /**
     * South.
     */
    @ColorInt
    private int tickSouthColor;
    private float tickSouthWidth;
    private float tickSouthLength;

    /**
     * North.
     */
    @ColorInt
    private int tickNorthColor;
    private float tickNorthWidth;
    private float tickNorthLength;

    /**
     * Outline.
     */
    @ColorInt
    private int outlineColor;
    private float outlineWidth;
    private float ringOffset;

    /**
     * Cross.
     */
    @ColorInt
    private int crossColor;
    private float crossLength;
    private float crossWidth;

    /**
     * Label, cardinal.
     */
    @ColorInt
    private int labelColor;
    @ColorInt
    private int cardinalColor;

    /**
     * Arrow.
     */
    @ColorInt
    private int arrowColor;

    /**
     * Needle.
     */
    @ColorInt
    private int needleColor;
    private float needleWidth;

    /**
     * Dial background color.
     */
    @ColorInt
    private int dialColor;

    /**
     * Algorithm: for each 2 degree, draw a vertical line.
     * The color and width and length is determined by the degree.
     * Use a bitmap and rotate, accelerate the process.
     */
    private float rotateDegree;
    /**
     * Ticks, the center cross and the outline are drawn into this bitmap once and only rotated per
     * frame. rotateDegree is that rotation, positive clockwise as Canvas.rotate uses it.
     */
    private Bitmap dialBitmap;

    /**
     * Radius of inner bound.
     */
    private float innerRadius;

    /**
     * Radius of labels (12 digits).
     */
    private float labelRadius;
    private float labelTextSize;

    /**
     * Radius of cardinals (N, E, S, W),
     * text size.
     */
    private float cardinalRadius;
    private float cardinalTextSize;

    /**
     * Arrow for illustrating real-time direction.
     */
    private float arrowWidth;
    private float arrowLength;

    /**
     * Labels, cardinals.
     */
    private String[] orientationNames;

    public KingCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public KingCompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Read attributes from layout xml.
     *
     * @param context context
     * @param attrs   attributes
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Dimension defaults are dp values multiplied by density. For example, 12dp at density 2.0
        // is 24 px.
        float density = getResources().getDisplayMetrics().density;
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.KingCompassView);

        /*two*/
        tick2Color = attributes.getColor(R.styleable.KingCompassView_tick2Color, 0x66FFFFFF);
        tick2Width = attributes.getDimension(R.styleable.KingCompassView_tick2Width, 1 * density);
        tick2Length = attributes.getDimension(R.styleable.KingCompassView_tick2Length, 12 * density);

        /*five*/
        tick5Color = attributes.getColor(R.styleable.KingCompassView_tick5Color, Color.WHITE);
        tick5Width = attributes.getDimension(R.styleable.KingCompassView_tick5Width, 1.6f * density);
        tick5Length = attributes.getDimension(R.styleable.KingCompassView_tick5Length, 12 * density);

        /*ten*/
        tick10Color = attributes.getColor(R.styleable.KingCompassView_tick10Color, Color.WHITE);
        tick10Width = attributes.getDimension(R.styleable.KingCompassView_tick10Width, 2 * density);
        tick10Length = attributes.getDimension(R.styleable.KingCompassView_tick10Length, 12 * density);

        /*thirty*/
        tick30Color = attributes.getColor(R.styleable.KingCompassView_tick30Color, Color.WHITE);
        tick30Width = attributes.getDimension(R.styleable.KingCompassView_tick30Width, 2.5f * density);
        tick30Length = attributes.getDimension(R.styleable.KingCompassView_tick30Length, 19.416f * density);

        /*S*/
        tickSouthColor = attributes.getColor(R.styleable.KingCompassView_tickSouthColor, 0xFF4095EE);
        tickSouthWidth = attributes.getDimension(R.styleable.KingCompassView_tickSouthWidth, 2.5f * density);
        tickSouthLength = attributes.getDimension(R.styleable.KingCompassView_tickSouthLength, 19.416f * density);

        /*N*/
        tickNorthColor = attributes.getColor(R.styleable.KingCompassView_tickNorthColor, 0xFFEB001F);
        tickNorthWidth = attributes.getDimension(R.styleable.KingCompassView_tickNorthWidth, 3 * density);
        tickNorthLength = attributes.getDimension(R.styleable.KingCompassView_tickNorthLength, 19.416f * density);

        /*outline*/
        outlineColor = attributes.getColor(R.styleable.KingCompassView_outlineColor, Color.WHITE);
        outlineWidth = attributes.getDimension(R.styleable.KingCompassView_outlineWidth, 1 * density);
        ringOffset = attributes.getDimension(R.styleable.KingCompassView_ringOffset, 20 * density);

        /*cross*/
        crossColor = attributes.getColor(R.styleable.KingCompassView_crossColor, 0x55FFFFFF);
        crossLength = attributes.getDimension(R.styleable.KingCompassView_crossLength, 55 * density);
        crossWidth = attributes.getDimension(R.styleable.KingCompassView_crossWidth, 2 * density);

        /*label*/
        labelColor = attributes.getColor(R.styleable.KingCompassView_labelColor, Color.WHITE);

        /*cardinal*/
        cardinalColor = attributes.getColor(R.styleable.KingCompassView_cardinalColor, Color.WHITE);

        /*arrow*/
        arrowColor = attributes.getColor(R.styleable.KingCompassView_arrowColor, 0xFFEB001F);

        /*needle*/
        needleColor = attributes.getColor(R.styleable.KingCompassView_needleColor, 0xFFEB001F);
        needleWidth = attributes.getDimension(R.styleable.KingCompassView_needleWidth, 1f * density);

        /*dial background*/
        dialColor = attributes.getColor(R.styleable.KingCompassView_dialColor, Color.BLACK);
        // Recycled after the last read; the TypedArray must not be used afterwards.
        attributes.recycle();

        // Order matters. onDraw draws indices 0-3 (N, E, S, W) at index * 90 degrees; only
        // getReadingDegree uses 4-7.
        orientationNames = new String[8];
        orientationNames[0] = getResources().getString(R.string.orientation_north);
        orientationNames[1] = getResources().getString(R.string.orientation_east);
        orientationNames[2] = getResources().getString(R.string.orientation_south);
        orientationNames[3] = getResources().getString(R.string.orientation_west);
        orientationNames[4] = getResources().getString(R.string.orientation_northeast);
        orientationNames[5] = getResources().getString(R.string.orientation_northwest);
        orientationNames[6] = getResources().getString(R.string.orientation_southeast);
        orientationNames[7] = getResources().getString(R.string.orientation_southwest);
    }

    /**
     * If neither layout_width nor layout_height is specified,
     * set layout_width and layout_height to be 80 percent.
     * If one of layout_width or layout_height is specified, make the (width, height) a square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec is read, and the same spec is passed for height, so the view is
        // always square.
        int measureSpec = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);

        // no matter EXACTLY or AT_MOST, height is the same as width.
        // neither layout_width nor layout_height specified.
        if (mode == MeasureSpec.UNSPECIFIED) {
            int screenMinorWidth = Math.min(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            // For example, a 1080 x 1920 px screen gives 864 px.
            measureSpec = (int) (0.8 * screenMinorWidth); // take 80 percent
            mode = MeasureSpec.EXACTLY;
        }

        measureSpec = MeasureSpec.makeMeasureSpec(measureSpec, mode);
        super.onMeasure(measureSpec, measureSpec);
    }

    /**
     * Scale entire element based on radius.
     * In other words, the side length of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Assumes a square view, which onMeasure ensures. For example, w = 800 gives outerRadius
        // 400, innerRadius 288, labelRadius 360 and cardinalRadius 220.
        float outerRadius = w / 2f;

        // inner dial
        innerRadius = 0.72f * outerRadius;
        // labels, 12 digits
        labelRadius = 0.90f * outerRadius;
        labelTextSize = 0.08f * outerRadius;
        // cardinals (N, E, S, W)
        cardinalRadius = 0.55f * outerRadius;
        cardinalTextSize = 0.18f * outerRadius;
        // arrow, indicate current direction
        arrowWidth = 0.06f * outerRadius;
        arrowLength = 0.05f * outerRadius;

        // rebuild an existing dialBitmap when the size changed
        if (dialBitmap != null && (dialBitmap.getWidth() != w || dialBitmap.getHeight() != h)) {
            // When no bitmap exists yet, onDraw creates it on the first draw instead.
            createDialBitmap(w, h);
        }

        // Downward-pointing triangle on the top edge, centered horizontally. For example, with
        // outerRadius 400 the base runs from x 388 to 412 and the tip is at (400, 20).
        arrowPath.reset();
        arrowPath.moveTo(outerRadius - arrowWidth / 2, 0);
        arrowPath.lineTo(outerRadius + arrowWidth / 2, 0);
        arrowPath.lineTo(outerRadius, arrowLength);
        arrowPath.close();
    }

    /**
     * Reusable drawing state.
     */
    final Rect textBounds = new Rect();
    /**
     * Kept as fields so these objects are not allocated again on every frame.
     */
    final float[] labelPoint = new float[2];
    float centerX, centerY;
    int saveCount;
    String text;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;

        /* dial background*/
        paint.setColor(dialColor);
        // Same radius as the outline's stroke center in createDialBitmap, so the fill reaches the
        // middle of the outline.
        canvas.drawCircle(centerX, centerY,
                innerRadius + ringOffset - outlineWidth / 2, paint); // make sure the ring is painted

        // Also sets centerX and centerY, to the same values computed above.
        if (dialBitmap == null) createDialBitmap(getWidth(), getHeight());

        saveCount = canvas.save();
        // do rotate; centerX, centerY is the rotation center.
        canvas.rotate(rotateDegree, centerX, centerY);
        // The bitmap is view-sized and drawn at the origin, so rotating about the view center
        // turns the dial in place.
        canvas.drawBitmap(dialBitmap, 0, 0, paint);
        canvas.restoreToCount(saveCount); // restore the canvas

        // Labels are not part of the bitmap. They follow the rotated positions but are drawn
        // upright, so their text never turns.
        for (int index = 0; index < 12; index++) {
            // transform first, then rotate, then transform back

            // format degree as int, such as 30, 40.
            int degree = index * 30;
            text = String.valueOf(degree);

            // transforms degree to an (x, y)
            // gets the coordinates, start: 90, end before: 90-360+360, end after: % 360
            // rotate 'minus' degree.
            // 3 o'clock is 0 (the default of canvas)
            polarToCartesian(labelRadius, ((90 - degree) + 360) % 360 - rotateDegree, labelPoint);
            // polarToCartesian uses y up, but screen y grows downward.
            labelPoint[1] *= -1; // y should minus

            // The paint is shared with other draws, so color, size and bold are set again for
            // every label.
            paint.setColor(labelColor);
            paint.setTextSize(labelTextSize);
            paint.setFakeBoldText(false);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Centers the text on the point: half its width to the left, baseline half its height
            // below.
            canvas.drawText(text, centerX + labelPoint[0] - textBounds.width() / 2f,
                    centerY + labelPoint[1] + textBounds.height() / 2f, paint);
        }

        for (int index = 0; index < 4; index++) {
            // format degree as text
            text = orientationNames[index];

            // Same mapping as the labels, placing N, E, S and W at 0, 90, 180 and 270.
            polarToCartesian(cardinalRadius, ((90 - index * 90) + 360) % 360 - rotateDegree, labelPoint);
            labelPoint[1] *= -1; // y should minus

            paint.setColor(cardinalColor);
            paint.setTextSize(cardinalTextSize);
            paint.setFakeBoldText(true);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, centerX + labelPoint[0] - textBounds.width() / 2f,
                    centerY + labelPoint[1] + textBounds.height() / 2f, paint);
        }

        // draw arrow
        paint.setColor(arrowColor);
        canvas.drawPath(arrowPath, paint);

        // draw needle
        paint.setColor(needleColor);
        paint.setStrokeWidth(needleWidth);
        // The needle stays still. It runs from twice the arrow length below the top edge to the
        // inner dial's edge.
        canvas.drawLine(centerX, arrowLength + arrowLength, centerX, centerY - innerRadius, paint);
    }

    private void createDialBitmap(int width, int height) {
        // Full view size with alpha, so the background circle drawn before it shows through.
        dialBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        RectF rect = new RectF(); // for re-use

        Canvas bitmapCanvas = new Canvas(dialBitmap);
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Writes the shared centerX and centerY fields.
        centerX = width / 2f;
        centerY = height / 2f;

        // draw the center cross
        bitmapPaint.setColor(crossColor);
        // A horizontal bar, then a vertical one, each centered on the view. The corner radius is a
        // fixed 20 px.
        rect.set(0, 0, crossLength, crossWidth);
        rect.offset(centerX - rect.width() / 2f, centerY - rect.height() / 2f);
        bitmapCanvas.drawRoundRect(rect, 20f, 20f, bitmapPaint);
        rect.set(0, 0, crossWidth, crossLength);
        rect.offset(centerX - rect.width() / 2f, centerY - rect.height() / 2f);
        bitmapCanvas.drawRoundRect(rect, 20f, 20f, bitmapPaint);

        // One tick every 2 degrees, 180 in all, each drawn at the top before the canvas turns -2°.
        // d and 360 - d get the same tick, so the turn direction does not change the image. Branch
        // order matters: 0 and 180 precede %30, and multiples of 30 are also multiples of 10.
        for (int degree = 0; degree < 360; degree += 2) {
            if (degree == 0) {
                bitmapPaint.setColor(tickNorthColor);
                rect.set(0, 0, tickNorthWidth, tickNorthLength);
                // Centers the tick in the ring band from innerRadius to innerRadius + ringOffset.
                // For example, innerRadius 288, ringOffset 40 and length 24 put the tick from 320
                // to 296 px above center, leaving 8 px on each side.
                rect.offset(centerX - tickNorthWidth / 2f, centerY - innerRadius - tickNorthLength - (ringOffset - tickNorthLength) / 2f);
                bitmapCanvas.drawRoundRect(rect, tickNorthWidth, tickNorthWidth, bitmapPaint);
            } else if (degree == 180) {
                bitmapPaint.setColor(tickSouthColor);
                rect.set(0, 0, tickSouthWidth, tickSouthLength);
                rect.offset(centerX - tickSouthWidth / 2f, centerY - innerRadius - tickSouthLength - (ringOffset - tickSouthLength) / 2f);
                bitmapCanvas.drawRoundRect(rect, tickSouthWidth, tickSouthWidth, bitmapPaint);
            } else if (degree % 30 == 0) {
                bitmapPaint.setColor(tick30Color);
                rect.set(0, 0, tick30Width, tick30Length);
                rect.offset(centerX - tick30Width / 2f, centerY - innerRadius - tick30Length - (ringOffset - tick30Length) / 2f);
                bitmapCanvas.drawRoundRect(rect, tick30Width, tick30Width, bitmapPaint);
            } else if (degree % 10 == 0) {
                bitmapPaint.setColor(tick10Color);
                rect.set(0, 0, tick10Width, tick10Length);
                rect.offset(centerX - tick10Width / 2f, centerY - innerRadius - tick10Length - (ringOffset - tick10Length) / 2f);
                bitmapCanvas.drawRoundRect(rect, tick10Width, tick10Width, bitmapPaint);
            } else if (degree % 5 == 0) {
                bitmapPaint.setColor(tick5Color);
                rect.set(0, 0, tick5Width, tick5Length);
                rect.offset(centerX - tick5Width / 2f, centerY - innerRadius - tick5Length - (ringOffset - tick5Length) / 2f);
                bitmapCanvas.drawRoundRect(rect, tick5Width, tick5Width, bitmapPaint);
            } else if (degree % 2 == 0) {
                bitmapPaint.setColor(tick2Color);
                rect.set(0, 0, tick2Width, tick2Length);
                rect.offset(centerX - tick2Width / 2f, centerY - innerRadius - tick2Length - (ringOffset - tick2Length) / 2f);
                bitmapCanvas.drawRoundRect(rect, tick2Width, tick2Width, bitmapPaint);
            }

            // rotate all the graphics, make the Mark line offset to the top
            bitmapCanvas.rotate(-2f, centerX, centerY);
        }

        // draw the outline
        bitmapPaint.setColor(outlineColor);
        bitmapPaint.setStrokeWidth(outlineWidth);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on the path, so subtracting half its width puts the outer edge
        // exactly at innerRadius + ringOffset.
        bitmapCanvas.drawCircle(centerX, centerY,
                innerRadius + ringOffset - outlineWidth / 2f, bitmapPaint);
    }

    /**
     * Rotate dial, needs to be invoked through listener of {@link KingCompassManager#setListener(KingCompassManager.OrientationListener)}.
     *
     * @param degree the angle to rotate, unit: degree.
     */
    public void setRotateDegree(float degree) {
        rotateDegree = degree;
        postInvalidate(); // safe to call from a non-UI thread
    }

    /**
     * Get current direction.
     *
     * @return degree and direction.
     */
    public String getReadingDegree() {
        // current direction
        int heading = Math.round(rotateDegree < 0 ? -rotateDegree : 360 - rotateDegree);
        // Turns the dial rotation into a heading. rotateDegree -45 gives 45 (NE), 45 gives 315
        // (NW), and 0 gives 360, then 0. This holds for rotateDegree in [-180, 180], as
        // onAzimuthChanged supplies.
        int degree360 = heading % 360;

        // default: North
        String direction = orientationNames[0];
        // Cardinal sectors include their bounds (N covers 338-359 and 0-22); intercardinal sectors
        // exclude them. The 292-338 sector falls to the final else.
        if ((0 <= degree360 && degree360 <= 22) || (338 <= degree360 && degree360 < 360)) {
            // North
            direction = orientationNames[0];
        } else if (22 < degree360 && degree360 < 68) {
            direction = orientationNames[4];
        } else if (68 <= degree360 && degree360 <= 112) {
            // East
            direction = orientationNames[1];
        } else if (112 < degree360 && degree360 < 158) {
            direction = orientationNames[6];
        } else if (158 <= degree360 && degree360 <= 202) {
            // South
            direction = orientationNames[2];
        } else if (202 < degree360 && degree360 < 248) {
            direction = orientationNames[7];
        } else if (248 <= degree360 && degree360 <= 292) {
            // West
            direction = orientationNames[3];
        } else {
            direction = orientationNames[5];
        }

        return String.format(Locale.getDefault(), "%d° %s", degree360, direction);
    }

    /**
     * Transforms 'polar coordinate (0-360 degree)' to 'cartesian' coordinate.
     *
     * @param outPoint the out put array of point, 2.
     */
    public static void polarToCartesian(float radius, float degree, float[] outPoint) {
        // Exact results at multiples of 90 avoid trig rounding such as cos(90°) ≈ 6e-17. The
        // remainder keeps the sign of degree, so -90 skips this and uses trig.
        float remainder = degree % 360f;
        if (remainder == 0 || remainder == 180) {
            outPoint[0] = remainder == 0 ? radius : -radius;
            outPoint[1] = 0;
            return;
        }
        if (remainder == 90 || remainder == 270) {
            outPoint[0] = 0;
            outPoint[1] = remainder == 270 ? -radius : radius;
            return;
        }
        // Angle is counterclockwise from 3 o'clock with y up. outPoint needs at least 2 elements.
        double radian = degree * Math.PI / 180;
        outPoint[0] = (float) (radius * Math.cos(radian));
        outPoint[1] = (float) (radius * Math.sin(radian));
    }

}
