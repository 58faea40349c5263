/*
 * Small stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), written for this
 * app: only the pie chart parts that the data-analysis screen uses. The chart draws one slice per
 * entry, sized by its share of the sum, with a hole in the middle, the highlighted slices shifted
 * outwards, the values (as percentages if asked) inside or outside the slices, the legend and the
 * description; animateY sweeps the slices in.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;
import java.util.Locale;

/**
 * There is no touch handling here; by default the library's PieChart rotates when dragged and
 * highlights a slice when tapped.
 */
public class PieChart extends View {

    private static final float ROTATION_ANGLE = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float density;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private PieData data;
    private Highlight[] highlights;
    private boolean usePercentValues;
    private float holeRadiusPercent = 50f;
    private float phaseY = 1f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(12 * density);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public Description getDescription() {
        return description;
    }

    /** @param percent the hole's radius in percent of the pie's radius */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
        highlights = null;
    }

    public void highlightValues(Highlight[] highlights) {
        this.highlights = highlights;
        invalidate();
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseY = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sum = data == null ? 0f : data.getYValueSum();
        textPaint.setColor(Color.DKGRAY);
        if (sum <= 0f) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (legend.isEnabled()) {
            drawLegend(canvas, set, area);
        }
        boolean outside = set.isDrawValuesEnabled()
                && set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float shift = set.getSelectionShift() * density;
        float radius = Math.min(area.width(), area.height()) / 2f - shift;
        if (outside) {
            radius /= 1f + set.getValueLinePart1Length() + 0.1f;
        }
        if (radius <= 0f) {
            return;
        }
        float cx = area.centerX(), cy = area.centerY();
        float spaceAngle = (float) Math.toDegrees(set.getSliceSpace() * density / radius);
        float angle = ROTATION_ANGLE;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / sum * 360f * phaseY;
            float mid = (float) Math.toRadians(angle + sweep / 2f);
            float offset = isHighlighted(i) ? shift : 0f;
            float ox = cx + (float) Math.cos(mid) * offset, oy = cy + (float) Math.sin(mid) * offset;
            oval.set(ox - radius, oy - radius, ox + radius, oy + radius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(i));
            if (sweep > spaceAngle) {
                canvas.drawArc(oval, angle + spaceAngle / 2f, sweep - spaceAngle, true, paint);
            }
            // Only values are drawn on the slices; by default the library's PieChart also draws
            // each entry's label there.
            if (set.isDrawValuesEnabled() && sweep > 0f) {
                drawValue(canvas, set, entries.get(i).getValue(), sum, ox, oy, radius, mid, outside);
            }
            angle += sweep;
        }
        // Only a plain white hole is drawn; the library also draws a translucent circle around the
        // hole, 55 percent of the radius by default, and can draw centre text.
        if (holeRadiusPercent > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, paint);
        }
        if (description.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(Color.DKGRAY);
            canvas.drawText(description.getText(), area.right - 5 * density, area.bottom - 5 * density, textPaint);
        }
    }

    private boolean isHighlighted(int index) {
        if (highlights == null) {
            return false;
        }
        for (Highlight h : highlights) {
            if (h != null && (int) h.getX() == index) {
                return true;
            }
        }
        return false;
    }

    private void drawValue(Canvas canvas, PieDataSet set, float value, float sum, float cx, float cy,
                           float radius, float angle, boolean outside) {
        // The percent sign and the single decimal are fixed here; in the library
        // setUsePercentValues only turns values into percentages, and the text comes from the data
        // set's value formatter.
        String text = usePercentValues
                ? String.format(Locale.getDefault(), "%.1f %%", value / sum * 100f)
                : String.format(Locale.getDefault(), "%.1f", value);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        textPaint.setColor(outside ? Color.DKGRAY : Color.WHITE);
        if (!outside) {
            float r = radius * (1f + holeRadiusPercent / 100f) / 2f;
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, cx + cos * r, cy + sin * r, textPaint);
            return;
        }
        float r1 = radius * set.getValueLinePart1OffsetPercentage() / 100f;
        float r2 = radius * (1f + set.getValueLinePart1Length());
        float x1 = cx + cos * r1, y1 = cy + sin * r1;
        float x2 = cx + cos * r2, y2 = cy + sin * r2;
        float x3 = x2 + (cos >= 0 ? 1 : -1) * radius * set.getValueLinePart2Length();
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
        canvas.drawLine(x2, y2, x3, y2, paint);
        textPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
        canvas.drawText(text, x3, y2, textPaint);
    }

    /** Draws the legend at its alignment and, unless drawn inside, takes its room from area. */
    private void drawLegend(Canvas canvas, PieDataSet set, RectF area) {
        List<PieEntry> entries = set.getEntries();
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float box = 8 * density, gap = 6 * density, line = textPaint.getTextSize() + gap;
        float width = 0f, height = 0f;
        for (PieEntry entry : entries) {
            float w = box + gap + textPaint.measureText(label(entry)) + gap;
            width = vertical ? Math.max(width, w) : width + w;
        }
        height = vertical ? line * entries.size() : line;
        float left;
        switch (legend.getHorizontalAlignment()) {
            case LEFT: left = area.left; break;
            case RIGHT: left = area.right - width; break;
            default: left = area.centerX() - width / 2f; break;
        }
        float top;
        switch (legend.getVerticalAlignment()) {
            case TOP: top = area.top; break;
            case BOTTOM: top = area.bottom - height; break;
            default: top = area.centerY() - height / 2f; break;
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        float x = left, y = top;
        for (int i = 0; i < entries.size(); i++) {
            String text = label(entries.get(i));
            paint.setColor(set.getColor(i));
            canvas.drawRect(x, y + (line - box) / 2f, x + box, y + (line + box) / 2f, paint);
            canvas.drawText(text, x + box + gap, y + line / 2f + textPaint.getTextSize() / 3f, textPaint);
            if (vertical) {
                y += line;
            } else {
                x += box + gap + textPaint.measureText(text) + gap;
            }
        }
        if (legend.isDrawInsideEnabled()) {
            return;
        }
        if (vertical && legend.getHorizontalAlignment() != Legend.LegendHorizontalAlignment.CENTER) {
            if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                area.left += width;
            } else {
                area.right -= width;
            }
        } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            area.top += height;
        } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
            area.bottom -= height;
        }
    }

    private static String label(PieEntry entry) {
        return entry.getLabel() == null ? "" : entry.getLabel();
    }
}
