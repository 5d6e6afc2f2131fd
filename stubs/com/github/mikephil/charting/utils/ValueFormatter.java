// Stand-in for MPAndroidChart (value formatter): turns a drawn value into text.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
	String getFormattedValue(float value);
}
