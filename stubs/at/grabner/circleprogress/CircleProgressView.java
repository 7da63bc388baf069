/*
 * Stand-in for the CircleProgressView library view: a plain view that draws the value it is given
 * (0..100) as an arc over a full rim, with the value as text in the middle. The arc takes the
 * theme's accent colour.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CircleProgressView extends View {

    private static final int DEFAULT_SIZE_DP = 48;
    private static final int FALLBACK_BAR_COLOR = Color.rgb(63, 81, 181);

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float value;

    public CircleProgressView(Context context, AttributeSet attrs) {
        // The attribute set goes only to View, so the library's own layout attributes, such as its
        // bar and rim colours, maximum value and text settings, take no effect in this stub,
        // unlike CircleProgressView, which reads them from the attribute set; here the bar always
        // uses the theme accent or the fallback colour, and the scale is fixed at 0..100.
        super(context, attrs);

        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.rgb(224, 224, 224));

        TypedValue accent = new TypedValue();
        boolean themed = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(themed ? accent.data : FALLBACK_BAR_COLOR);

        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows the value, kept within 0..100.
     */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }

        float stroke = diameter * 0.1f;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        float radius = (diameter - stroke) / 2;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        canvas.drawArc(arcRect, 0, 360, false, rimPaint);
        canvas.drawArc(arcRect, -90, 360 * value / 100, false, barPaint);

        textPaint.setTextSize(diameter * 0.28f);
        String text = Math.round(value) + "%";
        canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
