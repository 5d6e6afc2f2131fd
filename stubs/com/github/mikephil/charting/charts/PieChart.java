// Stand-in for MPAndroidChart (pie chart view): plain slices with their labels and values; hole, centre text, legend and touch are not drawn or handled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class PieChart extends View {
	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PieData data;
	private boolean usePercentValues;
	private float rotationAngle = 270;

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(PieData data) {
		this.data = data;
		invalidate();
	}

	public PieData getData() {
		return data;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setUsePercentValues(boolean enabled) {
		usePercentValues = enabled;
	}

	public void setRotationAngle(float angle) {
		rotationAngle = angle;
	}

	public void highlightValues(Highlight[] highs) {
		invalidate();
	}

	/**
	 * Redraws at once in this stub, unlike MPAndroidChart, which animates the chart over the given
	 * duration.
	 */
	public void animateY(int durationMillis, Easing.EasingOption easing) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null) {
			return;
		}
		PieDataSet set = data.getDataSet();
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) * 0.4f;
		RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
		float sum = set.getYValueSum(), start = rotationAngle;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(data.getValueTextSize() * getResources().getDisplayMetrics().density);
		paint.setTypeface(data.getValueTypeface());
		for (int i = 0; i < set.getYVals().size(); i++) {
			Entry e = set.getYVals().get(i);
			float sweep = e.getVal() / sum * 360;
			paint.setColor(set.getColor(i));
			canvas.drawArc(oval, start, sweep, true, paint);
			float value = usePercentValues ? e.getVal() / sum * 100 : e.getVal();
			String text = data.getXVals().get(e.getXIndex()) + " " + (data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value));
			double mid = Math.toRadians(start + sweep / 2);
			paint.setColor(data.getValueTextColor());
			canvas.drawText(text, cx + (float) (Math.cos(mid) * r * 0.65), cy + (float) (Math.sin(mid) * r * 0.65), paint);
			start += sweep;
		}
	}

	public void setDescription(String desc) {
	}

	public void setDragDecelerationFrictionCoef(float coef) {
	}

	public void setCenterTextTypeface(Typeface tf) {
	}

	/**
	 * Ignored here: MPAndroidChart draws a hole in the middle unless this is set false, while this
	 * stub never draws one.
	 */
	public void setDrawHoleEnabled(boolean enabled) {
	}

	public void setHoleColorTransparent(boolean enabled) {
	}

	public void setTransparentCircleColor(int color) {
	}

	public void setTransparentCircleAlpha(int alpha) {
	}

	public void setHoleRadius(float percent) {
	}

	public void setTransparentCircleRadius(float percent) {
	}

	public void setDrawCenterText(boolean enabled) {
	}

	public void setRotationEnabled(boolean enabled) {
	}

	/**
	 * The listener is dropped, so no selection is reported, unlike MPAndroidChart, which calls it
	 * when a slice is tapped.
	 */
	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
	}

	public void setCenterText(String text) {
	}
}
