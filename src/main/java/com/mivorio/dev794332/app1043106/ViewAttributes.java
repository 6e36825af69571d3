package com.mivorio.dev794332.app1043106;

/**
 * Attribute sets of the app's own views, as declared in res/values/attrs.xml.
 */
public final class ViewAttributes {
	private ViewAttributes() {}

	public static final class Styleable {
		private Styleable() {}

		/** 0 width/height flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
