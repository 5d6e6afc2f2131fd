// Stand-in for achartengine (pie chart): slices clockwise from 3 o'clock around the view centre, radius 0.4 of the shorter side.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChart extends AbstractChart {
	private final CategorySeries dataset;
	private final DefaultRenderer renderer;

	public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	private double total() {
		double sum = 0;
		for (int i = 0; i < dataset.getItemCount(); i++) {
			sum += dataset.getValue(i);
		}
		return sum;
	}

	@Override
	public void draw(Canvas canvas, int width, int height, Paint paint) {
		float cx = width / 2f, cy = height / 2f, r = Math.min(width, height) * 0.4f;
		RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
		double total = total();
		float start = 0;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(renderer.getLegendTextSize());
		for (int i = 0; i < dataset.getItemCount(); i++) {
			SimpleSeriesRenderer sr = renderer.getSeriesRendererAt(i);
			float sweep = (float) (dataset.getValue(i) / total * 360);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(sr.getColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			paint.setColor(Color.BLACK);
			// A highlighted slice gets a thick black outline; achartengine instead draws it moved
			// out from the centre.
			if (sr.isHighlighted()) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(6);
				canvas.drawArc(oval, start, sweep, true, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			double mid = Math.toRadians(start + sweep / 2);
			String label = dataset.getCategory(i);
			if (renderer.isDisplayValues()) {
				label += " " + (sr.getChartValuesFormat() != null ? sr.getChartValuesFormat().format(dataset.getValue(i)) : String.valueOf(dataset.getValue(i)));
			}
			// Labels sit inside the slice at 0.6 of the radius; achartengine draws them outside
			// the pie with a connecting line.
			canvas.drawText(label, cx + (float) (Math.cos(mid) * r * 0.6), cy + (float) (Math.sin(mid) * r * 0.6), paint);
			start += sweep;
		}
	}

	@Override
	public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y, int width, int height) {
		float dx = x - width / 2f, dy = y - height / 2f, r = Math.min(width, height) * 0.4f;
		if (dx * dx + dy * dy > r * r) {
			return null;
		}
		double angle = Math.toDegrees(Math.atan2(dy, dx));
		if (angle < 0) {
			angle += 360;
		}
		double total = total(), end = 0;
		for (int i = 0; i < dataset.getItemCount(); i++) {
			end += dataset.getValue(i) / total * 360;
			if (angle < end) {
				return new SeriesSelection(0, i, i, dataset.getValue(i));
			}
		}
		return null;
	}
}
