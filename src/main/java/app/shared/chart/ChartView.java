package app.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.study.ChartType;
import app.study.PlotPoint;

import orders.OrderTypeToken;

import sab.gt.app.R;
import sab.gt.shared.orders.OrderStatus;

import text.CoreUtils;
import text.Timer2;

/**
 * Shows one chart: the bitmap of the current ChartPaintData (painted on demand for the Full kind),
 * an error text over a kept chart, and passes touches to the chart's markers (trader lines), its
 * legend labels (label listener) and the balloon listener.
 */
public class ChartView extends AppCompatImageView {

    /** Time spent in onDraw, over all chart views (performance statistics). */
    public static final Timer2 s_drawStat = new Timer2();

    public static final String STATE_ERROR = "chart.view.error";
    public static final String STATE_MODE = "chart.view.mode";

    /**
     * The screen the chart is shown in; each mode tells which chart parts and order lines it has.
     */
    public enum Mode {
        //             toolbar movable volume extras price  time   toggle title  settings tzLabel
        chartTrader(true, true, true, true, true, false, true, false, false, true),
        tradingView(true, true, true, true, true, false, true, false, false, true),
        contractDetails4(true, false, true, true, true, false, false, false, true, true),
        converter(true, false, false, false, true, false, false, true, false, false),
        priceSelect(false, true, false, false, true, false, false, false, false, false),
        exitStrategy(true, true, false, false, true, true, false, false, false, false),
        exitStrategyNoParabola(true, true, false, false, true, true, false, false, false, false),
        postTradeExperience(false, false, false, false, false, false, false, false, false, false),
        impactApp(true, false, true, false, false, false, false, false, false, false),
        readonly(true, false, true, false, true, false, false, false, false, false);

        private final boolean toolbar;
        private final boolean movableOrderLines;
        private final boolean volume;
        private final boolean extras;
        private final boolean price;
        private final boolean time;
        private final boolean modeToggle;
        private final boolean toolbarTitle;
        private final boolean settingsWithoutFullscreen;
        private final boolean floatingTimeZoneLabel;

        Mode(boolean toolbar, boolean movableOrderLines, boolean volume, boolean extras, boolean price,
             boolean time, boolean modeToggle, boolean toolbarTitle, boolean settingsWithoutFullscreen,
             boolean floatingTimeZoneLabel) {
            this.toolbar = toolbar;
            this.movableOrderLines = movableOrderLines;
            this.volume = volume;
            this.extras = extras;
            this.price = price;
            this.time = time;
            this.modeToggle = modeToggle;
            this.toolbarTitle = toolbarTitle;
            this.settingsWithoutFullscreen = settingsWithoutFullscreen;
            this.floatingTimeZoneLabel = floatingTimeZoneLabel;
        }

        /** Layout of the chart host (content area, toolbar, warning banner, empty stub). */
        public int getChartLayout() {
            return R.layout.chart_layout;
        }

        /** Layout of one bar size / period tab of the toolbar. */
        public int getTabViewResId() {
            return R.layout.chart_tab;
        }

        public boolean supportToolbar() {
            return toolbar;
        }

        /** Order lines can be dragged to change the order's prices. */
        public boolean isMovableOrderLines() {
            return movableOrderLines;
        }

        /** Volume is requested for a chart of a known type. */
        public boolean wantVolume(ChartType chartType) {
            return volume && chartType != null;
        }

        public boolean wantExtras() {
            return extras;
        }

        /** The price axis and grid are painted. */
        public boolean paintPrice() {
            return price;
        }

        /** The time painter of the exit strategy chart is used. */
        public boolean paintTime() {
            return time;
        }

        public boolean showChartModeToggle() {
            return modeToggle;
        }

        public boolean showToolbarTitle() {
            return toolbarTitle;
        }

        public boolean alowChartSettingsWithoutFullscreen() {
            return settingsWithoutFullscreen;
        }

        public boolean showFloatingTimeZoneLabel() {
            return floatingTimeZoneLabel;
        }

        public boolean isExitStrategy() {
            return this == exitStrategy || this == exitStrategyNoParabola;
        }

        /**
         * Orders drawn as lines: working orders; the exit strategy and post-trade charts also
         * show filled ones. The read-only chart shows none.
         */
        public boolean supportOrderStatus(String orderStatus) {
            if (this == readonly) {
                return false;
            }
            if (isExitStrategy() || this == postTradeExperience) {
                return OrderStatus.isWorking(orderStatus) || OrderStatus.orderFilled(orderStatus);
            }
            return OrderStatus.isWorking(orderStatus);
        }

        /**
         * Order types that have price lines; the exit strategy charts draw only the attached
         * profit taker (limit) and stop loss (stop) orders.
         */
        public boolean supportOrderType(OrderTypeToken orderType) {
            if (this == readonly || !ChartTraderModel.hasLinePriceTypes(orderType)) {
                return false;
            }
            if (isExitStrategy()) {
                return orderType == OrderTypeToken.LIMIT || orderType == OrderTypeToken.STOP;
            }
            return true;
        }
    }

    /**
     * Told while the user scrubs over the chart: the live header hides, the bar's values show.
     */
    public interface BalloonListener {
        void setHeaderVisible(boolean visible);

        /** The price and time of the bar under the cursor (chart header). */
        default void setPriceLabels(BarGraphPainter.BalloonData labels) {
        }

        /** The values of the bar under the cursor (value balloon). */
        default void onBarSelected(BarGraphPainter.BarInfo info) {
        }
    }

    /** The chart fills its screen (full screen, exit strategy, price select), as ChartToolbar is told too. */
    public final boolean fullscreen;
    public Mode mode = Mode.readonly;
    public ChartTheme lookAndFeel;
    public ChartCallbacks labelListener;
    public BalloonListener balloonListener;
    public ChartPaintData paintData;
    public String errorMessage;
    public boolean recycleBitmap = true;
    public float fontSize;
    public final Paint errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The chart's zoom and pan state, kept over the paint data it is handed (read by chart.TimeAxisRenderer). */
    public final PlotPoint plotPoint = new PlotPoint();

    public ChartView(Context context, boolean fullscreen) {
        super(context);
        this.fullscreen = fullscreen;
        init();
    }

    /** Inflated from a layout (chart rows). */
    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.fullscreen = false;
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_XY);
        fontSize = getResources().getDisplayMetrics().scaledDensity * 10;
        errorPaint.setTextAlign(Paint.Align.CENTER);
        errorPaint.setTextSize(fontSize * 1.4f);
    }

    /** Reasons (bits) for which scrolling the chart by touch is stopped; touches pass through while any is set. */
    public long scrollStopReasons;

    public void stopScroll(long reason, boolean stop) {
        scrollStopReasons = stop ? (scrollStopReasons | reason) : (scrollStopReasons & ~reason);
    }

    public boolean isScrollStopped() {
        return scrollStopReasons != 0;
    }

    public static void resetStat() {
        s_drawStat.reset();
    }

    public void mode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setLookAndFeel(ChartTheme theme) {
        lookAndFeel = theme;
        errorPaint.setColor(theme.getTextColor());
    }

    public ChartTheme getLookAndFeel() {
        if (lookAndFeel == null) {
            setLookAndFeel(ChartTheme.createAttributeTheme(getContext()));
        }
        return lookAndFeel;
    }

    public void labelListener(ChartCallbacks listener) {
        labelListener = listener;
    }

    /** The main painter of the shown chart reports the bar under the cursor to the balloon listener. */
    public void bindBalloonListener() {
        ChartPainter painter = paintData != null ? paintData.getInteraction() : null;
        if (painter != null && painter.getMainPainter() != null) {
            painter.getMainPainter().balloonListener = balloonListener;
        }
    }

    public void balloonListener(BalloonListener listener) {
        balloonListener = listener;
        bindBalloonListener();
    }

    /** Whether a bitmap replaced or dropped by this view is recycled (rows keep theirs). */
    public void recycleBitmap(boolean recycle) {
        recycleBitmap = recycle;
    }

    /** Size of the time labels painted into the chart. */
    public void chartFontSize(float size) {
        fontSize = size;
    }

    public ChartPaintData getChartPaintData() {
        return paintData;
    }

    /** Shows the given chart; the previous one is detached (and its bitmap recycled when allowed). */
    public void setChartPaintData(ChartPaintData data) {
        ChartPaintData old = paintData;
        if (old != data) {
            if (old != null) {
                old.detach();
                Bitmap oldBitmap = old.bitmap;
                if (recycleBitmap && oldBitmap != null && (data == null || data.bitmap != oldBitmap)) {
                    setImageDrawable(null);
                    oldBitmap.recycle();
                }
            }
            paintData = data;
            if (data != null) {
                if (data.getInteraction() != null) {
                    plotPoint.count = data.getInteraction().dataSize; // the bars shown: the whole series
                    data.setChart(plotPoint);
                }
                data.attach();
            }
            bindBalloonListener();
        }
        errorMessage = null;
        render();
    }

    /**
     * Keeps the current chart on screen with the error text over it when there is a chart to
     * keep; otherwise the caller shows the error itself.
     * @return true when the chart stays visible with the message
     */
    public boolean setErrorMessage(String message) {
        errorMessage = message;
        boolean keep = paintData != null && paintData.hasBitmap();
        invalidate();
        return keep && CoreUtils.isNotEmpty(message);
    }

    /** Puts the chart's picture into the view; the Full kind paints its bitmap for this size. */
    public void render() {
        ChartPaintData data = paintData;
        int w = getWidth();
        int h = getHeight();
        if (data == null) {
            setImageDrawable(null);
        } else if (data.getBitmap() != null && !(data instanceof ChartPaintData.Full)) {
            setImageBitmap(data.getBitmap());
        } else if (w > 0 && h > 0) {
            data.renderTo(this, w, h, getLookAndFeel(), fontSize);
        }
        invalidate();
    }

    /** Fades the chart in once its first snapshot is shown. */
    public void startSnapshotAnimation(ChartPaintData data) {
        if (data != paintData) {
            setChartPaintData(data);
        }
        setAlpha(0f);
        animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (paintData != null) {
            paintData.reset();
            render();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        s_drawStat.start();
        try {
            super.onDraw(canvas);
            if (CoreUtils.isNotEmpty(errorMessage)) {
                float y = getHeight() / 2f - (errorPaint.descent() + errorPaint.ascent()) / 2f;
                canvas.drawText(errorMessage, getWidth() / 2f, y, errorPaint);
            }
        } finally {
            s_drawStat.stop();
        }
    }

    /**
     * A touch goes first to the chart's markers (order lines); a changed chart is painted again.
     * Otherwise a tap on a legend label is passed to the label listener by its tag, and moving over
     * the chart hides the live header for the balloon until the finger is lifted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ChartPaintData data = paintData;
        if (data == null || data.getInteraction() == null || isScrollStopped()) {
            return super.onTouchEvent(event);
        }
        PointF point = new PointF(event.getX(), event.getY());
        if (data.onTouch(event, point)) {
            render();
            return true;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (balloonListener != null) {
                    balloonListener.setHeaderVisible(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (balloonListener != null) {
                    balloonListener.setHeaderVisible(true);
                }
                String tag = data.getTouchHint(event, point);
                if (CoreUtils.isNotEmpty(tag) && labelListener != null) {
                    labelListener.onMenuAction(tag);
                } else {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (balloonListener != null) {
                    balloonListener.setHeaderVisible(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void saveState(Bundle outState) {
        outState.putString(STATE_MODE, mode.name());
        outState.putString(STATE_ERROR, errorMessage);
    }

    public void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        String modeName = state.getString(STATE_MODE);
        if (modeName != null) {
            mode = Mode.valueOf(modeName);
        }
        errorMessage = state.getString(STATE_ERROR);
        invalidate();
    }

    /** Drops the chart; the bitmap is recycled when this view owns it. */
    public void destroy() {
        ChartPaintData data = paintData;
        paintData = null;
        setImageDrawable(null);
        if (data != null) {
            data.detach();
            if (recycleBitmap && data.bitmap != null && !data.bitmap.isRecycled()) {
                data.bitmap.recycle();
            }
        }
        balloonListener = null;
        labelListener = null;
    }
}
