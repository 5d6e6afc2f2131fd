// Stand-in for achartengine (bar chart): bars of all series side by side, each barWidth wide, centred on their x inside the margins.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends AbstractChart {
	public enum Type {
		DEFAULT
	}

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	private RectF plot(int width, int height) {
		int[] m = renderer.getMargins();
		return new RectF(m[1], m[0], width - m[3], height - m[2]);
	}

	private RectF bar(RectF plot, int s, int p) {
		XYSeries series = dataset.getSeriesAt(s);
		float bw = renderer.getBarWidth();
		float cx = plot.left + (float) ((series.getX(p) - renderer.getXAxisMin()) / (renderer.getXAxisMax() - renderer.getXAxisMin())) * plot.width()
				+ (s - (dataset.getSeriesCount() - 1) / 2f) * bw;
		float top = plot.bottom - (float) ((series.getY(p) - renderer.getYAxisMin()) / (renderer.getYAxisMax() - renderer.getYAxisMin())) * plot.height();
		return new RectF(cx - bw / 2, top, cx + bw / 2, plot.bottom);
	}

	/**
	 * No axis labels, grid or legend are drawn, unlike achartengine.
	 */
	@Override
	public void draw(Canvas canvas, int width, int height, Paint paint) {
		RectF plot = plot(width, height);
		canvas.drawColor(renderer.getMarginsColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(renderer.getLabelsTextSize());
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int p = 0; p < series.getItemCount(); p++) {
				RectF bar = bar(plot, s, p);
				paint.setColor(renderer.getSeriesRendererAt(s).getColor());
				canvas.drawRect(bar, paint);
				paint.setColor(renderer.getLabelsColor());
				// Writes the series title above each bar; achartengine instead writes the bar's
				// value there only when chart values are displayed, and shows titles in a legend.
				canvas.drawText(series.getTitle(), bar.centerX(), bar.top - 8, paint);
			}
		}
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
	}

	@Override
	public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y, int width, int height) {
		RectF plot = plot(width, height);
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int p = 0; p < series.getItemCount(); p++) {
				if (bar(plot, s, p).contains(x, y)) {
					return new SeriesSelection(s, p, series.getX(p), series.getY(p));
				}
			}
		}
		return null;
	}
}
