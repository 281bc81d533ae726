/*
 * Lays out a vertical stack of charts in one custom view and draws them on a canvas.
 * setMultipleData stores the charts and picks each one's first month. onMeasure sums the same
 * per-section heights that onDraw and onTouchEvent walk through, so the three must stay in step.
 * Each section reserves room for its largest legend, so picking another month only redraws. One
 * shared Paint is set up again for every text, line and shape: drawText forces its own colour and
 * style, and the code that changes alignment or fake bold puts it back afterwards.
 */
package com.calrabex.selfcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.utils.StringUtil;
import com.calrabex.selfcare.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Draws one chart per ChartData, one under the other: the chart's title, the y labels (0 at the
 * bottom, the average on a dashed line, the top of the axis), and the points as stacked columns or
 * as a line with the month label under each point, then the legend of one month: the last one until
 * a tap on a column picks another. The title description goes above the charts and the delay info
 * below them.
 */
public class ChartCustomView extends View {

    /**
     * Heights in dp, multiplied by dp when used: one text line, the graph area, and the gap that
     * closes each chart section.
     */
    private static final float LINE_DP = 24, GRAPH_DP = 150, GAP_DP = 16;
    private static final int ORANGE = 0xFFFF6B00;
    /** Column colours for plan included, additional paid and additional free. */
    private static final int[] STACK_COLORS = {ORANGE, 0xFF5C5C5C, 0xFFB8B8B8};

    /**
     * Used by every draw and by measureText in graphLeft; its text size, set once in the
     * constructor, decides the label widths.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp on this display, read once in the constructor.
     */
    private final float dp;
    /**
     * Only FINANCIAL_LINE draws a line; every other type draws stacked columns.
     */
    private GraphCustomView.GraphType graphType = GraphCustomView.GraphType.STACKED_COLUMN;
    /**
     * Replaced, never changed in place, by setMultipleData; selected must always have one entry
     * per chart.
     */
    private List<ChartData> chartData = new ArrayList<>();
    /** The point position whose legend each chart shows. */
    private int[] selected = new int[0];
    /**
     * Null means no line is reserved or drawn for it; the same holds for delayInfo below the
     * charts.
     */
    private String titleDescription;
    private String delayInfo;

    /** A legend line's name and the unit its value is shown in. */
    public enum ChartLegendType {
        /**
         * label is the name's string resource; unit is a string resource used as a format, with
         * the value text as its argument.
         */
        USAGE_PLAN_INCLUDED_DATA(R.string.usage_and_spend_chart_legend_plan_included, R.string.usage_and_spend_consumption_unit_data),
        USAGE_PLAN_INCLUDED_VOICE(R.string.usage_and_spend_chart_legend_plan_included, R.string.usage_and_spend_consumption_unit_voice),
        USAGE_PLAN_INCLUDED_SMS(R.string.usage_and_spend_chart_legend_plan_included, R.string.usage_and_spend_consumption_unit_texts),
        USAGE_ADDITIONAL_PAID_DATA(R.string.usage_and_spend_chart_legend_additional_paid, R.string.usage_and_spend_consumption_unit_data),
        USAGE_ADDITIONAL_PAID_VOICE(R.string.usage_and_spend_chart_legend_additional_paid, R.string.usage_and_spend_consumption_unit_voice),
        USAGE_ADDITIONAL_PAID_SMS(R.string.usage_and_spend_chart_legend_additional_paid, R.string.usage_and_spend_consumption_unit_texts),
        USAGE_ADDITIONAL_FREE_DATA(R.string.usage_and_spend_chart_legend_additional_free, R.string.usage_and_spend_consumption_unit_data),
        USAGE_ADDITIONAL_FREE_VOICE(R.string.usage_and_spend_chart_legend_additional_free, R.string.usage_and_spend_consumption_unit_voice),
        USAGE_ADDITIONAL_FREE_SMS(R.string.usage_and_spend_chart_legend_additional_free, R.string.usage_and_spend_consumption_unit_texts),
        SPEND_PLAN_COST(R.string.usage_and_spend_chart_legend_plan_cost, R.string.usage_and_spend_consumption_unit_cost),
        SPEND_ADDITIONAL_COST(R.string.usage_and_spend_chart_legend_additional_cost, R.string.usage_and_spend_consumption_unit_cost);

        private final int label, unit;

        ChartLegendType(int label, int unit) {
            this.label = label;
            this.unit = unit;
        }
    }

    /**
     * One chart. typeStringRes (nullable) names it; yLabels are the texts for 0, the average and the
     * top of the axis; totals and legends are keyed by point position.
     */
    public static class ChartData {
        /**
         * Null leaves the title line blank, but sectionHeight still reserves its height.
         */
        public final Integer typeStringRes;
        public final float avg;
        /**
         * Needs at least three entries, because drawChart reads indexes 0, 1 and 2.
         */
        public final String[] yLabels;
        public final List<GraphCustomView.DataPoint> points;
        /**
         * drawLegend reads both totals and legends for the selected x, so any position that can be
         * selected needs an entry in both maps.
         */
        public final HashMap<Integer, LegendTotalData> totals;
        public final HashMap<Integer, List<LegendData>> legends;

        public ChartData(Integer typeStringRes, float avg, String[] yLabels, List<GraphCustomView.DataPoint> points,
                         HashMap<Integer, LegendTotalData> totals, HashMap<Integer, List<LegendData>> legends) {
            this.typeStringRes = typeStringRes;
            this.avg = avg;
            this.yLabels = yLabels;
            this.points = points;
            this.totals = totals;
            this.legends = legends;
        }
    }

    public static class LegendTotalData {
        /**
         * Texts of a legend's first line: the title in bold at the left, the date just after it,
         * and the value in bold at the right edge.
         */
        public final String title, date, value;

        public LegendTotalData(String title, String date, String value) {
            this.title = title;
            this.date = date;
            this.value = value;
        }
    }

    /** One part of a month's total; usage parts are keyed with their column colour. */
    public static class LegendData {
        public final ChartLegendType type;
        public final float value;
        /**
         * Only usage parts get a coloured square in the legend.
         */
        public final boolean isUsage;

        public LegendData(ChartLegendType type, float value, boolean isUsage) {
            this.type = type;
            this.value = value;
            this.isUsage = isUsage;
        }
    }

    public ChartCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // density sizes the dp values and scaledDensity the 12sp text, so the text follows the
        // user's font scale.
        dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setGraphType(GraphCustomView.GraphType graphType) {
        // Only invalidates, because the type changes the drawing but not the measured height.
        this.graphType = graphType;
        invalidate();
    }

    public void setMultipleData(List<ChartData> data) {
        // Copies the list, so later changes to the caller's list do not reach the view. Each chart
        // starts on points.size() - 1, which drawChart matches against point.x; an empty chart
        // gets -1.
        chartData = new ArrayList<>(data);
        selected = new int[chartData.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = chartData.get(i).points.size() - 1;
        }
        // Height depends on the charts and their legends, so a new layout is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setData(ChartData data) {
        setMultipleData(Collections.singletonList(data));
    }

    public void setChartTitleDescription(String description) {
        titleDescription = description;
        // Adding or removing the line changes the measured height.
        requestLayout();
        invalidate();
    }

    public void setDelayInfo(String delayInfo) {
        this.delayInfo = delayInfo;
        requestLayout();
        invalidate();
    }

    /** The title line, the graph, the month labels and the legend: a total line and its parts. */
    private float sectionHeight(ChartData data) {
        // At least the title and month label lines; with legends, 3 + parts of the biggest one.
        // For example, a largest legend of 3 parts gives 6 lines: (6 * 24 + 150 + 16) dp = 310 dp.
        int lines = 2;
        for (List<LegendData> legend : data.legends.values()) {
            lines = Math.max(lines, 3 + legend.size());
        }
        return (LINE_DP * lines + GRAPH_DP + GAP_DP) * dp;
    }

    /** Where the graph starts: right of the widest y label. */
    private float graphLeft(ChartData data) {
        float labelWidth = 0;
        for (String label : data.yLabels) {
            labelWidth = Math.max(labelWidth, paint.measureText(label));
        }
        // 8 dp of space between the widest label and the graph.
        return getPaddingLeft() + labelWidth + 8 * dp;
    }

    /** One slot a point position. */
    private static int slots(ChartData data) {
        // Gives more slots than points when an x lies beyond the list: points at x 0, 1 and 5 give
        // 6 slots, and slots 2 to 4 stay empty.
        int slots = data.points.size();
        for (GraphCustomView.DataPoint point : data.points) {
            slots = Math.max(slots, point.x + 1);
        }
        return slots;
    }

    /** A tap on a column shows that month's legend under its chart. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action so the view keeps receiving the gesture, but only a finger
        // lift acts.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        // Starts below the title description line, as onDraw does. A tap on that line counts as
        // the first chart; a tap on the delay info line matches none.
        float bottom = getPaddingTop() + (titleDescription != null ? LINE_DP * dp : 0);
        for (int i = 0; i < chartData.size(); i++) {
            ChartData data = chartData.get(i);
            bottom += sectionHeight(data);
            // The first section whose bottom lies below the tap is the one tapped.
            if (event.getY() < bottom) {
                float graphLeft = graphLeft(data);
                // Maps the tap to a slot. With graphLeft 40, right edge 340 and 6 slots, a tap at
                // x 190 gives floor(150 * 6 / 300) = 3. A tap left of the graph gives a negative
                // slot that matches no total.
                int x = (int) Math.floor((event.getX() - graphLeft) * slots(data) / (getWidth() - getPaddingRight() - graphLeft));
                // A position without a total keeps the previous selection.
                if (data.totals.containsKey(x)) selected[i] = x;
                break;
            }
        }
        // Redraws and reports a click even when the selection did not change, so click listeners
        // and accessibility see every tap.
        invalidate();
        performClick();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same sum that onDraw and onTouchEvent walk: one optional line each for the title
        // description and the delay info, plus every section.
        int lines = (titleDescription != null ? 1 : 0) + (delayInfo != null ? 1 : 0);
        float height = lines * LINE_DP * dp + getPaddingTop() + getPaddingBottom();
        for (ChartData data : chartData) {
            height += sectionHeight(data);
        }
        // Width comes from the parent's spec. The height is what the content needs, limited or
        // replaced by the spec through resolveSize.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop();
        if (titleDescription != null) {
            drawText(canvas, titleDescription, getPaddingLeft(), baseline(y), false);
            y += LINE_DP * dp;
        }
        for (int i = 0; i < chartData.size(); i++) {
            // selected has one entry per chart, kept in step by setMultipleData.
            drawChart(canvas, chartData.get(i), y, selected[i]);
            y += sectionHeight(chartData.get(i));
        }
        if (delayInfo != null) {
            drawText(canvas, delayInfo, getPaddingLeft(), baseline(y), false);
        }
    }

    /** The text baseline of the text line that starts at top. */
    private float baseline(float top) {
        // Puts the baseline 70% of the way down the line: with a 24 dp line, 16.8 dp below its
        // top.
        return top + LINE_DP * dp * 0.7f;
    }

    private void drawText(Canvas canvas, String text, float x, float baseline, boolean bold) {
        // Style and colour are forced here, so text is always filled dark grey whatever the caller
        // set before. Alignment is left to the caller.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setFakeBoldText(bold);
        canvas.drawText(text, x, baseline, paint);
        // Reset so that later drawing is not bold.
        paint.setFakeBoldText(false);
    }

    private void drawChart(Canvas canvas, ChartData data, float top, int selected) {
        float left = getPaddingLeft();
        if (data.typeStringRes != null) {
            drawText(canvas, getContext().getString(data.typeStringRes), left, baseline(top), true);
        }
        // The graph starts one line below the section top, under the title line.
        float graphTop = top + LINE_DP * dp;
        float graphBottom = graphTop + GRAPH_DP * dp;
        float graphLeft = graphLeft(data);
        float graphRight = getWidth() - getPaddingRight();

        // The axis top is the rounded-up largest point, as the caller computed for the top label.
        float max = 0;
        for (GraphCustomView.DataPoint point : data.points) {
            max = Math.max(max, point.value);
        }
        int slots = slots(data);
        float axisTop = Math.max(Math.max(Utils.roundUpNicely(max), data.avg), 1);
        float scale = (graphBottom - graphTop) / axisTop;
        float avgY = graphBottom - data.avg * scale;

        // y labels and axis lines
        float textOffset = paint.getTextSize() / 3;
        // textOffset, a third of the text size, lowers each label so it sits roughly centred on
        // its line.
        drawText(canvas, data.yLabels[0], left, graphBottom + textOffset, false);
        drawText(canvas, data.yLabels[1], left, avgY + textOffset, false);
        drawText(canvas, data.yLabels[2], left, graphTop + textOffset, false);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(dp);
        canvas.drawLine(graphLeft, graphBottom, graphRight, graphBottom, paint);
        // Dashes only the average line; the effect is cleared right after so later lines and paths
        // are solid.
        paint.setPathEffect(new DashPathEffect(new float[]{4 * dp, 4 * dp}, 0));
        canvas.drawLine(graphLeft, avgY, graphRight, avgY, paint);
        paint.setPathEffect(null);

        // A chart without points keeps its labels and axes but draws no columns, month labels or
        // legend.
        if (slots == 0) return;
        float slot = (graphRight - graphLeft) / slots;
        Path line = new Path();
        for (int i = 0; i < data.points.size(); i++) {
            GraphCustomView.DataPoint point = data.points.get(i);
            // Each point sits in the middle of its slot: with 50 px slots, x 2 is centred 125 px
            // right of graphLeft.
            float cx = graphLeft + slot * (point.x + 0.5f);
            if (graphType == GraphCustomView.GraphType.FINANCIAL_LINE) {
                float py = graphBottom - point.value * scale;
                // The path joins points in list order, not in x order.
                if (i == 0) line.moveTo(cx, py); else line.lineTo(cx, py);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ORANGE);
                canvas.drawCircle(cx, py, 3 * dp, paint);
            } else {
                // Without a breakdown the column is one part in the first stack colour. With one,
                // plan included, additional paid and additional free stack upwards.
                float[] parts = point.breakdown == null ? new float[]{point.value} : new float[]{
                        point.breakdown.planIncluded, point.breakdown.additionalPaid, point.breakdown.additionalFree};
                float barBottom = graphBottom;
                paint.setStyle(Paint.Style.FILL);
                for (int p = 0; p < parts.length; p++) {
                    float barTop = barBottom - parts[p] * scale;
                    paint.setColor(STACK_COLORS[p]);
                    // Each part is half a slot wide, centred on cx, and starts where the part
                    // below it ended.
                    canvas.drawRect(cx - slot / 4, barTop, cx + slot / 4, barBottom, paint);
                    barBottom = barTop;
                }
            }
            if (point.label != null) {
                paint.setTextAlign(Paint.Align.CENTER);
                // Centred under the point, on the line below the graph; alignment goes back to
                // LEFT for the other texts.
                drawText(canvas, point.label, cx, baseline(graphBottom), false);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            // Drawn from inside the loop, for each point whose x equals the selected position.
            if (point.x == selected) {
                drawLegend(canvas, data, point.x, graphBottom + LINE_DP * dp);
            }
        }
        // Stroked after the loop, so the line lies over the dots.
        if (graphType == GraphCustomView.GraphType.FINANCIAL_LINE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp);
            paint.setColor(ORANGE);
            canvas.drawPath(line, paint);
        }
    }

    /**
     * The legend of the month at position x: its total (title, date, value), then a line a part. The
     * parts come in the columns' stacking order, so a usage part takes the colour of its place.
     */
    private void drawLegend(Canvas canvas, ChartData data, int x, float top) {
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        // Both this total and legends.get(x) must exist for x.
        LegendTotalData total = data.totals.get(x);
        drawText(canvas, total.title, left, baseline(top), true);
        // The date follows the title after an 8 dp gap.
        drawText(canvas, total.date, left + paint.measureText(total.title) + 8 * dp, baseline(top), false);
        // RIGHT alignment makes x the right end of the text, so values line up on the right
        // padding edge.
        paint.setTextAlign(Paint.Align.RIGHT);
        drawText(canvas, total.value, right, baseline(top), true);
        List<LegendData> legend = data.legends.get(x);
        for (int i = 0; i < legend.size(); i++) {
            LegendData line = legend.get(i);
            // Part i goes i + 1 lines below the total line.
            float y = baseline(top + (i + 1) * LINE_DP * dp);
            paint.setTextAlign(Paint.Align.LEFT);
            if (line.isUsage) {
                // An 8 dp square whose bottom sits on the text baseline.
                paint.setColor(STACK_COLORS[i]);
                canvas.drawRect(left, y - 8 * dp, left + 8 * dp, y, paint);
            }
            drawText(canvas, getContext().getString(line.type.label), left + 16 * dp, y, false);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The value is shown with at most two decimals; for example, 5.50 gives "5.5".
            drawText(canvas, getContext().getString(line.type.unit, StringUtil.cutTheFloatingZeros(line.value)), right, y, false);
        }
        // Leaves alignment at LEFT, which the other text drawing in this view assumes.
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
