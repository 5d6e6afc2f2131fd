// Stand-in for achartengine (chart base): drawing and hit-testing on the same geometry.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.SeriesSelection;

public abstract class AbstractChart {
	public abstract void draw(Canvas canvas, int width, int height, Paint paint);

	public abstract SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y, int width, int height);
}
