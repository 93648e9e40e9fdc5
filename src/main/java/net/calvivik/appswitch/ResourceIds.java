package net.calvivik.appswitch;

/**
 * Styleable attribute arrays of the custom views (res/values/attrs.xml).
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {
        /** [0] color */
        public static final int[] ColorView = R.styleable.ColorView;
        /** [0] horizontalSpacing, [1] verticalSpacing */
        public static final int[] FlowLayout = R.styleable.FlowLayout;
        /** [0] layout_breakLine, [1] layout_horizontalSpacing */
        public static final int[] FlowLayout_LayoutParams = R.styleable.FlowLayout_LayoutParams;

        private Styleable() {
        }
    }
}
