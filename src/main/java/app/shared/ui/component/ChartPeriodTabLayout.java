package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

import res.Drawables;

/**
 * TabLayout that gives each new tab the chart period tab background
 */
public class ChartPeriodTabLayout extends TabLayout {

    public  ChartPeriodTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Tab newTab() {
        Tab tab = super.newTab();
        // Each tab created through newTab gets the chart period background, including tabs
        // inflated from XML.
        tab.view.setBackgroundResource(Drawables.CHART_PERIOD_TAB_BACKGROUND);
        return tab;
    }
}
