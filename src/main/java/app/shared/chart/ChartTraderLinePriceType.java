/*
 * Price kinds a chart line can carry, each with a localized label read once from string resources
 * when the enum loads; setPriceType copies that label into the line's description.
 */
package app.shared.chart;

import app.compat.AndroidResources;

import res.StringIds2;

public enum ChartTraderLinePriceType {

    limit( StringIds2.limitPrice ),
    stop( StringIds2.stopPrice ),
    trigger( StringIds2.triggerPrice ),
    priceCap( StringIds2.priceCap );

    private final String m_description;

    ChartTraderLinePriceType(int stringId ) {
        this.m_description = AndroidResources.getString( stringId );
    }

    public String description() {
        return m_description;
    }

}
