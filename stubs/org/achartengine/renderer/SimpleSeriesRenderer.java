// Stand-in for achartengine (series renderer): colour, value format and highlight of one series or slice.
package org.achartengine.renderer;

import java.text.NumberFormat;

public class SimpleSeriesRenderer {
	/**
	 * Colour defaults to 0 here; achartengine starts with blue.
	 */
	private int color;
	private NumberFormat chartValuesFormat;
	private boolean highlighted;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setChartValuesFormat(NumberFormat format) {
		chartValuesFormat = format;
	}

	public NumberFormat getChartValuesFormat() {
		return chartValuesFormat;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
