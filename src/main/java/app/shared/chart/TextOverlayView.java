package app.shared.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

import text.CoreUtils;

/**
 * Stands in the chart's place while there is no chart to show: the message (error, loading, no
 * data) and the time series name, centred over the chart's area. A tap asks for the chart again.
 */
public class TextOverlayView extends AppCompatTextView {

    public TextOverlayView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setTheme(ChartTheme theme) {
        setTextColor(theme.getTextColor());
        setBackgroundColor(theme.isShowLabels() ? 0 : theme.getBackgroundColor());
    }

    /** A tap on the message refreshes the chart. */
    public void setClickListener(ChartCallbacks callbacks) {
        setOnClickListener(v -> callbacks.onRefresh());
    }

    /**
     * Shows the message and the series name over a width by height area. The bar sizes of the
     * series are listed by the toolbar's tabs, not here; without them the message is the default one.
     */
    public void setLines(String message, int width, int height, List bars, String name) {
        String text = CoreUtils.isNotEmpty(message) ? message
            : (bars == null || bars.isEmpty() ? ChartAdapter.EMPTY_MESSAGE : ChartAdapter.DEFAULT_MESSAGE);
        if (CoreUtils.isNotEmpty(name)) {
            text = name + "\n" + text;
        }
        setText(text);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && width > 0 && height > 0) {
            lp.width = width;
            lp.height = height;
            setLayoutParams(lp);
        }
    }
}
