package com.calrabex.selfcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.calrabex.selfcare.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Draws one chart per ChartData, one under the other: the chart's title, the y labels (0 at the
 * bottom, the average on a dashed line, the top of the axis), and the points as stacked columns or
 * as a line with the month label under each point. The title description goes above the charts and
 * the delay info below them.
 */
public class ChartCustomView extends View {

    private static final float LINE_DP = 24, GRAPH_DP = 150, GAP_DP = 16;
    private static final int ORANGE = 0xFFFF6B00;
    /** Column colours for plan included, additional paid and additional free. */
    private static final int[] STACK_COLORS = {ORANGE, 0xFF5C5C5C, 0xFFB8B8B8};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private GraphCustomView.GraphType graphType = GraphCustomView.GraphType.STACKED_COLUMN;
    private List<ChartData> chartData = new ArrayList<>();
    private String titleDescription;
    private String delayInfo;

    public enum ChartLegendType {
        USAGE_PLAN_INCLUDED_DATA, USAGE_PLAN_INCLUDED_VOICE, USAGE_PLAN_INCLUDED_SMS,
        USAGE_ADDITIONAL_PAID_DATA, USAGE_ADDITIONAL_PAID_VOICE, USAGE_ADDITIONAL_PAID_SMS,
        USAGE_ADDITIONAL_FREE_DATA, USAGE_ADDITIONAL_FREE_VOICE, USAGE_ADDITIONAL_FREE_SMS,
        SPEND_PLAN_COST, SPEND_ADDITIONAL_COST
    }

    /**
     * One chart. typeStringRes (nullable) names it; yLabels are the texts for 0, the average and the
     * top of the axis; totals are keyed by point position. The chart draws no legend.
     */
    public static class ChartData {
        public final Integer typeStringRes;
        public final float avg;
        public final String[] yLabels;
        public final List<GraphCustomView.DataPoint> points;
        public final HashMap<Integer, LegendTotalData> totals;

        public ChartData(Integer typeStringRes, float avg, String[] yLabels, List<GraphCustomView.DataPoint> points,
                         HashMap<Integer, LegendTotalData> totals, HashMap<Integer, List<LegendData>> legends) {
            this.typeStringRes = typeStringRes;
            this.avg = avg;
            this.yLabels = yLabels;
            this.points = points;
            this.totals = totals;
        }
    }

    public static class LegendTotalData {
        public final String date;

        public LegendTotalData(String title, String date, String value) {
            this.date = date;
        }
    }

    public static class LegendData {
        public LegendData(ChartLegendType type, float value, boolean isUsage) {
        }
    }

    public ChartCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setGraphType(GraphCustomView.GraphType graphType) {
        this.graphType = graphType;
        invalidate();
    }

    public void setMultipleData(List<ChartData> data) {
        chartData = new ArrayList<>(data);
        requestLayout();
        invalidate();
    }

    public void setData(ChartData data) {
        setMultipleData(Collections.singletonList(data));
    }

    public void setChartTitleDescription(String description) {
        titleDescription = description;
        requestLayout();
        invalidate();
    }

    public void setDelayInfo(String delayInfo) {
        this.delayInfo = delayInfo;
        requestLayout();
        invalidate();
    }

    public List<ChartData> getChartData() {
        return chartData;
    }

    private float sectionHeight() {
        return (LINE_DP * 2 + GRAPH_DP + GAP_DP) * dp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lines = (titleDescription != null ? 1 : 0) + (delayInfo != null ? 1 : 0);
        int height = (int) (lines * LINE_DP * dp + chartData.size() * sectionHeight())
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop();
        if (titleDescription != null) {
            drawText(canvas, titleDescription, getPaddingLeft(), baseline(y), false);
            y += LINE_DP * dp;
        }
        for (ChartData data : chartData) {
            drawChart(canvas, data, y);
            y += sectionHeight();
        }
        if (delayInfo != null) {
            drawText(canvas, delayInfo, getPaddingLeft(), baseline(y), false);
        }
    }

    /** The text baseline of the text line that starts at top. */
    private float baseline(float top) {
        return top + LINE_DP * dp * 0.7f;
    }

    private void drawText(Canvas canvas, String text, float x, float baseline, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setFakeBoldText(bold);
        canvas.drawText(text, x, baseline, paint);
        paint.setFakeBoldText(false);
    }

    private void drawChart(Canvas canvas, ChartData data, float top) {
        float left = getPaddingLeft();
        if (data.typeStringRes != null) {
            drawText(canvas, getContext().getString(data.typeStringRes), left, baseline(top), true);
        }
        float graphTop = top + LINE_DP * dp;
        float graphBottom = graphTop + GRAPH_DP * dp;
        float labelWidth = 0;
        for (String label : data.yLabels) {
            labelWidth = Math.max(labelWidth, paint.measureText(label));
        }
        float graphLeft = left + labelWidth + 8 * dp;
        float graphRight = getWidth() - getPaddingRight();

        // The axis top is the rounded-up largest point, as the caller computed for the top label.
        float max = 0;
        int slots = data.points.size();
        for (GraphCustomView.DataPoint point : data.points) {
            max = Math.max(max, point.value);
            slots = Math.max(slots, point.x + 1);
        }
        float axisTop = Math.max(Math.max(Utils.roundUpNicely(max), data.avg), 1);
        float scale = (graphBottom - graphTop) / axisTop;
        float avgY = graphBottom - data.avg * scale;

        // y labels and axis lines
        float textOffset = paint.getTextSize() / 3;
        drawText(canvas, data.yLabels[0], left, graphBottom + textOffset, false);
        drawText(canvas, data.yLabels[1], left, avgY + textOffset, false);
        drawText(canvas, data.yLabels[2], left, graphTop + textOffset, false);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(dp);
        canvas.drawLine(graphLeft, graphBottom, graphRight, graphBottom, paint);
        paint.setPathEffect(new DashPathEffect(new float[]{4 * dp, 4 * dp}, 0));
        canvas.drawLine(graphLeft, avgY, graphRight, avgY, paint);
        paint.setPathEffect(null);

        if (slots == 0) return;
        float slot = (graphRight - graphLeft) / slots;
        Path line = new Path();
        for (int i = 0; i < data.points.size(); i++) {
            GraphCustomView.DataPoint point = data.points.get(i);
            float cx = graphLeft + slot * (point.x + 0.5f);
            if (graphType == GraphCustomView.GraphType.FINANCIAL_LINE) {
                float py = graphBottom - point.value * scale;
                if (i == 0) line.moveTo(cx, py); else line.lineTo(cx, py);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ORANGE);
                canvas.drawCircle(cx, py, 3 * dp, paint);
            } else {
                float[] parts = point.breakdown == null ? new float[]{point.value} : new float[]{
                        point.breakdown.planIncluded, point.breakdown.additionalPaid, point.breakdown.additionalFree};
                float barBottom = graphBottom;
                paint.setStyle(Paint.Style.FILL);
                for (int p = 0; p < parts.length; p++) {
                    float barTop = barBottom - parts[p] * scale;
                    paint.setColor(STACK_COLORS[p]);
                    canvas.drawRect(cx - slot / 4, barTop, cx + slot / 4, barBottom, paint);
                    barBottom = barTop;
                }
            }
            if (point.label != null) {
                paint.setTextAlign(Paint.Align.CENTER);
                drawText(canvas, point.label, cx, baseline(graphBottom), false);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
        if (graphType == GraphCustomView.GraphType.FINANCIAL_LINE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp);
            paint.setColor(ORANGE);
            canvas.drawPath(line, paint);
        }
    }
}
