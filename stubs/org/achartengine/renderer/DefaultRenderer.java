// Stand-in for achartengine (chart renderer): series renderers and the settings the charts draw with; interaction settings are accepted and ignored.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean displayValues;
	private float legendTextSize = 12;
	private float labelsTextSize = 10;
	/**
	 * Label and axes colours start as 0, fully transparent, unlike achartengine's light grey
	 * defaults.
	 */
	private int labelsColor;
	private int axesColor;
	private int[] margins = { 20, 30, 10, 20 };

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setDisplayValues(boolean display) {
		displayValues = display;
	}

	public boolean isDisplayValues() {
		return displayValues;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public float getLegendTextSize() {
		return legendTextSize;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setPanEnabled(boolean enabled) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setFitLegend(boolean fit) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void setInScroll(boolean inScroll) {
	}
}
