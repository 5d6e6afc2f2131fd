// Stand-in for MPAndroidChart (easing): the easing options the app names.
package com.github.mikephil.charting.animation;

public class Easing {
	public enum EasingOption {
		/**
		 * Only one option; MPAndroidChart has many.
		 */
		EaseInOutQuad
	}
}
