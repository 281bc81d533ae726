package com.calrabex.selfcare.view;

/**
 * Types of the points drawn by {@link ChartCustomView}.
 */
public class GraphCustomView {

    public enum GraphType {
        STACKED_COLUMN, FINANCIAL_LINE
    }

    /**
     * One point of a chart: its x position, its total value, the label under it and, for stacked
     * columns, how the total splits (null draws one plain column).
     */
    public static class DataPoint {
        public final int x;
        public final float value;
        public final String label;
        public final DataPointStructure breakdown;

        public DataPoint(int x, float value, String label, DataPointStructure breakdown) {
            this.x = x;
            this.value = value;
            this.label = label;
            this.breakdown = breakdown;
        }

        public DataPoint(int x, float value, String label) {
            this(x, value, label, null);
        }
    }

    public static class DataPointStructure {
        public final float planIncluded;
        public final float additionalPaid;
        public final float additionalFree;

        public DataPointStructure(float planIncluded, float additionalPaid, float additionalFree) {
            this.planIncluded = planIncluded;
            this.additionalPaid = additionalPaid;
            this.additionalFree = additionalFree;
        }
    }
}
