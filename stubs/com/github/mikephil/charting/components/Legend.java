// Stand-in for MPAndroidChart (legend): layout settings are accepted and ignored; no legend is drawn.
package com.github.mikephil.charting.components;

public class Legend {
	public enum LegendPosition {
		RIGHT_OF_CHART
	}

	public void setPosition(LegendPosition position) {
	}

	public void setXEntrySpace(float space) {
	}

	public void setYEntrySpace(float space) {
	}

	public void setYOffset(float offset) {
	}
}
