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
        final int x;
        final float value;
        final String label;
        final DataPointStructure breakdown;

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
        final float planIncluded;
        final float additionalPaid;
        final float additionalFree;

        public DataPointStructure(float planIncluded, float additionalPaid, float additionalFree) {
            this.planIncluded = planIncluded;
            this.additionalPaid = additionalPaid;
            this.additionalFree = additionalFree;
        }
    }
}
