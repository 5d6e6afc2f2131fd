// Stand-in for MPAndroidChart (pie data set): the slice values and their colours; slice spacing and shift are ignored.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {
	private final List<Entry> yVals;
	private List<Integer> colors;

	/**
	 * The label is dropped here, unlike MPAndroidChart, which keeps it as the data set label.
	 */
	public PieDataSet(List<Entry> yVals, String label) {
		this.yVals = yVals;
	}

	public List<Entry> getYVals() {
		return yVals;
	}

	public float getYValueSum() {
		float sum = 0;
		for (Entry e : yVals) {
			sum += e.getVal();
		}
		return sum;
	}

	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}

	public int getColor(int index) {
		return colors.get(index % colors.size());
	}

	public void setSliceSpace(float degrees) {
	}

	public void setSelectionShift(float shift) {
	}
}
