/*
 * Routes a tap on a chart trading line to a listener. A group line opens a modal popup list of its
 * member lines and reports the one picked. Any other line is reported at once, with an action
 * taken from its selected button and a matching price. The listener supplies the context for the
 * popup and receives every result through onLineAction.
 */
package app.shared.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

import control.SecurityEventType;
import orders.OrderRecord2;
import text.CoreUtils;
import utils.MessageUtils;

public abstract class ChartLineSelector {

    /**
     * Callback that receives line actions; context() is used only to build the group popup.
     */
    public static interface ChartLineActionListener {
            void onLineAction(Double price, OrderRecord2 order, Long lineOrderId, SecurityEventType action);
            Context context();
    }


    /**
     * Handles a click on a chart trader line: a group line shows a popup with its orders,
     * any other line notifies the listener directly.
     */

    public static void onChartLineClick(final ChartLineActionListener listener, ChartTraderLine touchLine,
                                        MotionEvent me, ChartView chartView) {
        final Long lineOrderId = touchLine.getOrderId();
        if (ChartTraderModel.isDebug()) {
            MessageUtils.logDebug("onChartLineSelect: lineOrderId="  + lineOrderId + "; chartLine=" + touchLine);
        }

        //1. chart Orders group line
        //display popup list with proper orders
        if (touchLine.getType() == ChartTraderLineType.orders_group) {
            ChartTraderLine.OrdersGroup group = (ChartTraderLine.OrdersGroup)touchLine;
            final List<ChartTraderLine> groupLines = group.getOrders();
            // Titles are built in the same order as groupLines, so a popup position indexes
            // straight back into groupLines.
            List<String> linesTitles = new ArrayList<String>();
            for (ChartTraderLine groupLine : groupLines) {
                String orderTitle = groupLine.getOrderDisplayName();
                // Falls back to the line description when the display name is empty.
                if (CoreUtils.isEmpty(orderTitle)) {
                    orderTitle = groupLine.getDescription();
                }
                linesTitles.add(orderTitle);
            }
            String[] titles = linesTitles.toArray(new String[groupLines.size()]);

            final float x = me.getX();
            int y = (int)me.getY();

            final Context ctx = listener.context();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                    android.R.layout.simple_list_item_1,
                    titles);

            final ListPopupWindow popup = new ListPopupWindow(ctx);
            popup.setAdapter(adapter);
            popup.setAnchorView(chartView);
            popup.setModal(true);
            // Shifts the popup vertically by the touch y so it appears near the tap.
            popup.setVerticalOffset(y);
            popup.setDropDownGravity(Gravity.BOTTOM);

            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    final ChartTraderLine touchedLine = groupLines.get(position);
                    final Long touchedLineOrderId = touchedLine.getOrderId();

                    if (ChartTraderModel.isDebug()) {
                        MessageUtils.logDebug("onItemClick: position=" + position + "; chartTraderLine=" + touchedLine);
                    }
                    final OrderRecord2 order = touchedLine.getOrder();
                    // A pick from a group reports only the order and its id; price and action are
                    // passed as null.
                    listener.onLineAction(null, order, touchedLineOrderId, null);
                    popup.dismiss();
                }
            });

            popup.setWidth(ListPopupWindow.WRAP_CONTENT);
            popup.setHeight(ListPopupWindow.WRAP_CONTENT);
            popup.show();

        //2. any other line
        //trigger listener for simple order unit
        } else {
            final OrderRecord2 order = touchLine.getOrder();

            final SecurityEventType action;
            final ChartTraderLine.SelectedButton selectedButton = touchLine.getSelectedButton();
            // A line with no buy or sell button selected yields UNKNOWN.
            if (selectedButton == ChartTraderLine.SelectedButton.BUY) {
                action = SecurityEventType.BUY;
            }
            else if (selectedButton == ChartTraderLine.SelectedButton.SELL) {
                action = SecurityEventType.SELL;
            }
            else {
                action = SecurityEventType.UNKNOWN;
            }

            // UNKNOWN reports the line's changed price; BUY or SELL reports its effective price.
            final Double price =  action == SecurityEventType.UNKNOWN ? touchLine.getChangedPrice() : Double.valueOf(touchLine.getEffectivePrice());
            listener.onLineAction(price, order, lineOrderId, action);
        }
    }

}
