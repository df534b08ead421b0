/*
 * Holds lookup tables for a ranged seek bar view: an array of twelve attribute ids, and index
 * constants giving each attribute's position in that array, so code that reads a styled attribute
 * set can fetch each value by index.
 */
package com.github.bradaza.rangeseekbar;

/**
 * Styleable attribute ids and indices for SeekBarRangedView.
 */
final public class RangeSeekBarIds {

    final public static class RangeSeekBarStyleable {
        /**
         * Each index constant below names a slot in this array, so reordering or inserting entries
         * shifts every later index and breaks those lookups.
         */
        final public static int[] SeekBarRangedView = {
                2130903091,
                2130903092,
                2130903237,
                2130903238,
                2130903411,
                2130903416,
                2130903443,
                2130903444,
                2130903453,
                2130903523,
                2130903524,
                2130903528
        };

        /**
         * Indices run 0 to 11 in the array's order; for example, max = 4 selects the fifth id.
         */
        public static final int SeekBarRangedView_backgroundColor = 0;
        public static final int SeekBarRangedView_backgroundHeight = 1;
        public static final int SeekBarRangedView_currentMax = 2;
        public static final int SeekBarRangedView_currentMin = 3;
        public static final int SeekBarRangedView_max = 4;
        public static final int SeekBarRangedView_min = 5;
        public static final int SeekBarRangedView_progressColor = 6;
        public static final int SeekBarRangedView_progressHeight = 7;
        public static final int SeekBarRangedView_rounded = 8;
        public static final int SeekBarRangedView_thumbNormalResource = 9;
        public static final int SeekBarRangedView_thumbPressedResource = 10;
        public static final int SeekBarRangedView_thumbsResource = 11;
    }
}
