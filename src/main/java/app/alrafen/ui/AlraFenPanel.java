/*
 * Drives the ladder screen by binding the scrollable row table to an AlraFenAdapter. Taps on a
 * row's buy or sell cell either cancel that side's orders or open an order entry or modify screen.
 * Data changes reach the table through RowObserver, which reuses, trims or appends row views,
 * while refreshRows rebinds only given positions. Touch and focus events stamp a last-interaction
 * time on the model, and scrollToRow checks needsRefresh, so automatic scrolling pauses while the
 * user touches the list and for five seconds after. Every row, including a detached header used
 * only for measuring, goes through setupRow for text size, listeners and the shared row height.
 */
package app.alrafen.ui;

import app.config.AppServices;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import res.LabelKeys;
import res.LayoutIds;
import res.RowLayouts;
import res.ViewIds;

import app.compat.AndroidResources;
import app.contract.state.ContractSelectedParcelable;
import app.order.OrderViewModel;
import app.shared.activity.alrafen.AlraFenHost;
import app.shared.activity.alrafen.AlraFenLogic;
import app.shared.activity.alrafen.AlraFenTable;
import app.shared.activity.alrafen.AlraFenTableModel;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.FixedColumnTextView;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder;
import sab.gt.shared.orderstrades.OrdersTradesPageType;

import orders.OrderRulesResponse;
import orders.TimedLabel;

import utils.MessageUtils;
import utils.NumberUtils;

public class AlraFenPanel
{
    public AlraFenAdapter adapter;
    public final AlraFenView host;
    public AlraFenHost model;
    public RowObserver observer;
    public View rootView;
    public ScrollView scrollView;
    /**
     * Index into textSizes; replaced in the constructor by the clamped stored value and later
     * changed by the font seek bar.
     */
    public int textSizeIndex = 1;
    public AlraFenTable table;
    public float[] textSizes;

    /**
     * A row cell gaining focus counts as user interaction, which holds off automatic scrolling for
     * five seconds through needsRefresh.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
                AlraFenPanel.getModel(AlraFenPanel.this).setLastInteraction(System.currentTimeMillis());
        }
    };
    public View headerView;
    /**
     * Height measured from the header row when setupRow runs with updateHeight; applied as every
     * row's minimum height and used as the margin unit in scrollToRow.
     */
    public int rowHeight;

    /**
     * Handles taps on a row's buy or sell cell: an existing order on that side and row is
     * cancelled, otherwise an order screen is opened with the row's price.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            AlraFenTableModel tableModel = adapter.getAlraFen();
            if (tableModel == null)
                return;

            // Only the buy and sell cells get this listener in forEach, so any id other than the
            // buy cell means the sell side.
            char orderSide;
            if (view.getId() == ViewIds.alraFenBuy)
                orderSide = 'B';
            else
                orderSide = 'S';
            AlraFenLogic btlogic = tableModel.getLogic();
            // Row index stored under tagKey by forEach when RowObserver.onChanged first added the
            // row view.
            int row = (Integer)view.getTag(tagKey);
            if (!btlogic.hasRow(row))
                return;

            // A side that already has orders on this row acts as a toggle and cancels them instead
            // of opening a new order.
            if (btlogic.rowHasOrders(orderSide, row)) {
                final char c = orderSide;
                final int r = row;

                btlogic.cancelRowOrders(c, r);
            } else {
                // -1 means the side has no parent order; any other row index switches to modify
                // mode, where the tapped price becomes a change to that parent order.
                int oppositeRow = btlogic.getParentOrderRowIndex(orderSide);
                OrderRulesResponse rules = btlogic.getOrderRules();
                // Without order rules, or when the row has no price, the tap does nothing.
                if (rules != null) {
                    String newPrice = btlogic.getRowPrice(row);
                    if (CoreUtils.isNotEmpty(newPrice)) {
                        String conidEx = btlogic.getConidEx();
                        int intMode = oppositeRow != -1 ? 1 : 0;
                        Bundle bundle = new Bundle();
                        // Modify mode sends the parent order id plus the old and new prices, so
                        // the modify screen can show the move from base price to new price.
                        if (intMode != 0) {
                            bundle.putLong("sab.gt.act.order.orderId", btlogic.getParentOrderId(orderSide, oppositeRow));
                            bundle.putString("sab.gt.activity.alrafen.newPrice", newPrice);
                            bundle.putString("sab.gt.activity.alrafen.basePrice", btlogic.getRowPrice(oppositeRow));
                        } else {
                            // Entry mode forwards the contract from this screen's intent, the
                            // logic's storage key and the tapped price as base price, and targets
                            // the orders tab.
                            Intent intent = AlraFenPanel.this.getIntent();
                            ContractSelectedParcelable contract = null;
                            if (intent != null) {
                                contract = (ContractSelectedParcelable) intent.getParcelableExtra("sab.gt.contractdetails.data");
                            }
                            if (contract != null) {
                                bundle.putParcelable("sab.gt.contractdetails.data", contract);
                                bundle.putString("sab.gt.activity.secType", contract.getSecType());
                            } else {
                                MessageUtils.logError("AlraFenActLogic.m_listItemClick.onClick CONTRACT_DETAILS_EXTRAS was not found in intent");
                            }
                            bundle.putString("sab.gt.activity.alrafen.toolId", btlogic.getStorageKey());
                            bundle.putString("sab.gt.activity.alrafen.basePrice", newPrice);
                            bundle.putString("sab.gt.activity.orderstrades.destination.tab",
                                    OrdersTradesPageType.ORDERS.codeName());
                            bundle.putBoolean("open_in_root", false);
                        }

                        // Extras sent in both modes: side, contract-exchange id and the order
                        // rules wrapped with their timestamp.
                        bundle.putChar("sab.gt.act.contractdetails.orderSide", orderSide);
                        bundle.putString("sab.gt.activity.conidExchange", conidEx);
                        bundle.putParcelable("sab.gt.act.order.orderRules", new TimedLabel(rules.getRawData(), rules.getTimestamp()));

                        Activity activity = AlraFenPanel.getHost(AlraFenPanel.this).getActivity();
                        Class<?> destActivity;
                        // The ladder's modify screen for the side's parent order, else its order entry.
                        if (intMode != 0)
                            destActivity = AppServices.activityRegistry().alraFenModifyOrderClass();
                        else
                            destActivity = AppServices.activityRegistry().alraFenOrderEntryClass();
                        Intent intent = AlraFenPanel.this.buildIntent(activity, destActivity, bundle);
                        AlraFenPanel.this.launchActivity(intent);
                    }
                }
            }
        }
    };

    public static final int tagKey = LabelKeys.rowIndex;

    /**
     * Reconciles the table's child views with the adapter's rows; registered through
     * AlraFenAdapter, which also calls refreshRows directly.
     */
    public class RowObserver extends DataSetObserver
    {
        public void onChanged()
        {
            // Nothing happens while the adapter is not bound active; the next change still
            // rebuilds fully because each call compares against the current child count.
            if (!adapter.isBoundActive())
                return;

            // Layout stays suspended while rows change, and the finally block resumes it even if
            // binding throws.
            table.setSuspended(true);
            try {
                int count = adapter.getCount();
                int tableRowsNum = table.getChildCount();
                int index;

                // Extra children are removed from the end, for example 10 children and 7 rows
                // removes indexes 9, 8 and 7.
                for (index = tableRowsNum - 1; index >= count; --index)
                    table.removeViewAt(index);

                // Rebinds rows in place through the existing child views; the returned view is
                // ignored, so binding has to update the view passed in.
                for (index = 0; index < count; ++index)
                    adapter.getView(index, table.getChildAt(index), table);

                // Appends views for rows beyond the old child count, for example 7 children and 12
                // rows adds indexes 7 to 11, each tagged with its index by setupRow.
                for (index = tableRowsNum; index < count; ++index) {
                    View view = adapter.getView(index, null, table);
                    Integer pos = new Integer(index);
                    setupRow(view, pos, false);
                    table.addView(view);
                }
            }
            finally {
                table.setSuspended(false);
            }
            table.invalidate();
        }

        public void onInvalidated()
        {
            onChanged();
        }

        /**
         * Rebinds only the listed positions in place, reusing the child at each index, so the
         * positions must already exist as table children.
         */
        public void refreshRows(int[] positions)
        {
            if (!adapter.isBoundActive())
                return;

            table.setSuspended(true);
            try {
                for (int i = 0; i < positions.length; i++) {
                    adapter.getView(positions[i], table.getChildAt(positions[i]), table);
                }
            }
            finally {
                table.setSuspended(false);
            }
            table.invalidate();
        }

    }

    /**
     * Order matters: the observer exists before the adapter registers it, and textSizes and the
     * header are set up before setupSeekBar reads textSizeIndex.
     */
    public AlraFenPanel(AlraFenView host, View rootView, LayoutInflater inflater, AlraFenHost model)
    {
        this.host = host;
        this.rootView = rootView;
        this.model = model;

        scrollView = (ScrollView) findView(ViewIds.alraFenScroll);
        table = (AlraFenTable) findView(ViewIds.alraFenTable);

        // While a finger is down the last interaction is Long.MAX_VALUE, so needsRefresh sees a
        // negative difference and blocks auto-scrolling; release stamps the current time, starting
        // the five-second pause. Returning false leaves scrolling to the ScrollView.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        model.setLastInteraction(Long.MAX_VALUE);
                        break;
                    case MotionEvent.ACTION_UP:
                        model.setLastInteraction(System.currentTimeMillis());
                }
                return false;
            }
        });

        observer = createObserver();

        this.adapter = new AlraFenAdapter(host, model.getTableModel());
        // Registration also stores the observer in the adapter, which notifyRowsChanged needs.
        adapter.registerDataSetObserver(observer);

        TextView symbolView = (TextView) findView(ViewIds.symbol);
        Intent intent = getIntent();
        if (symbolView != null) {
            symbolView.setText(BaseUIUtil.bidiWrapDefault(BaseUIUtil.getIntentSymbolText(intent)));
            BaseUIUtil.setDescriptionByMode(symbolView, symbolView.getText().toString(), "SYMBOL");
        }
        TextView exchangeView = (TextView) findView(ViewIds.exchange);
        String extPosHolder = intent.getStringExtra("sab.gt.activity.ext_pos_holder");
        // The exchange text is set only when no external position holder is passed; the status
        // view gets the holder value either way.
        if (exchangeView != null && CoreUtils.isEmpty(extPosHolder)) {
            exchangeView.setText(intent.getStringExtra("sab.gt.activity.exchange"));
            BaseUIUtil.setDescriptionByMode(exchangeView, exchangeView.getText().toString(), "EXCHANGE");
        }

        TextView statusView = (TextView) findView(ViewIds.positionHolder);
        BaseUIUtil.setStatusText(statusView, extPosHolder);

        // Must be loaded before any setupRow call, because forEach indexes textSizes with
        // textSizeIndex.
        textSizes = AndroidResources.getFloatArray(LayoutIds.layoutId);
        textSizeIndex = computeTextSizeIndex();

        // The header is inflated without a parent and measured only to set rowHeight for the rows
        // added later.
        headerView = inflater.inflate(RowLayouts.alraFenRow, null);
        setupRow(headerView, null, true);

        setupSeekBar();
    }


    public RowObserver createObserver()
    {
        return new RowObserver();
    }


    public Intent buildIntent(Activity fromActivity, Class<?> activityToLaunch, Bundle extras)
    {
        Intent intent = new Intent(fromActivity, activityToLaunch);
        intent.putExtras(extras);
        return intent;
    }

    public View findView(int id)
    {
        return rootView.findViewById(id);
    }

    public void refreshData(){
        adapter.refresh();
    }

    public static AlraFenView getHost(AlraFenPanel v)
    {
        return v.host;
    }


    public static AlraFenHost getModel(AlraFenPanel v)
    {
        return v.model;
    }

    public Intent getIntent()
    {
        return host.getIntent();
    }

    /**
     * The stored font index is clamped into the valid range, for example 7 with five sizes becomes
     * 4 and -1 becomes 0.
     */
    public int computeTextSizeIndex()
    {
        int storedSize = AppConfig.instance.getAlraFenFont();
        storedSize = NumberUtils.clamp(storedSize, 0, AndroidResources.getFloatArray(LayoutIds.layoutId).length - 1);
        return storedSize;
    }

    public View.OnClickListener getClickListener()
    {
        return clickListener;
    }

    /**
     * Opens the orders page for the same contract, symbol and contract-exchange id shown on this
     * screen.
     */
    public void openOrderTradesPage()
    {
        Activity hostActivity = host.getActivity();
        Intent orderTradesIntent =
                new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
                        .setContractData((ContractSelectedParcelable) getIntent().getParcelableExtra("sab.gt.contractdetails.data"))
                        .setSymbol(getIntent().getStringExtra("sab.gt.activity.symbol"))
                        .setConidExchange(adapter.getAlraFen().getLogic().getConidEx())
                        .setOpenInRoot(false)
                        .setTransparent(true)
                        .buildIntent(hostActivity);

        hostActivity.startActivity(orderTradesIntent);
    }

    /**
     * Scrolls the given row near the middle, but only when the adapter is bound active, rowPos is
     * below the row count, that row's model is not active, and the user has not interacted for
     * five seconds.
     */
    public void scrollToRow(int rowPos)
    {
        if (adapter.isBoundActive() && rowPos < adapter.getCount() && !((OrderViewModel) adapter.getRows().get(rowPos)).isActive()
                && needsRefresh()) {
            // Forces a full rebuild first so the child at rowPos exists and its top reflects
            // current layout.
            observer.onChanged();

            int scrollY = scrollView.getScrollY();
            int sh = scrollView.getHeight();
            int bottom = scrollY + sh;
            View child = table.getChildAt(rowPos);
            int relativeChildTop = child.getTop();
            // Scrolls only when the row lies within two rows of the top or three rows of the
            // bottom. With scrollY 0, height 1000, rowHeight 50 and row top 2000, 2000 > 850 so it
            // scrolls.
            if (relativeChildTop < scrollY + rowHeight * 2 || relativeChildTop > bottom - rowHeight * 3) {
                int needScrollTo = relativeChildTop - (sh - rowHeight) / 2;
                // Continuing the example, the target is 2000 - (950 / 2) = 1525, and the clamp
                // gives 1000, so the view jumps to 1000 before the smooth scroll.
                int scrollY1 = NumberUtils.clamp(relativeChildTop, scrollY - rowHeight, bottom);
                if (relativeChildTop != scrollY1) {
                    scrollView.scrollTo(0, scrollY1);
                }
                // The smooth-scroll target stays between 0 and the last scroll position that still
                // fills the screen.
                scrollView.smoothScrollTo(0, NumberUtils.clamp(needScrollTo, 0, table.getHeight() - sh));
            }
        }
    }


    /**
     * True when the model has no recorded interaction (0) or the last one is more than 5000 ms
     * old; a held touch stores Long.MAX_VALUE, which keeps this false.
     */
    public final boolean needsRefresh()
    {
        long interaction = getModel(this).getLastInteraction();
        if (interaction == 0L)
            return true;

        // disablling scrolling for 5 sec on user_event
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - interaction;
        return diff > 5000L;
    }

    /**
     * Applies the current text size and listeners to a row's cells. With updateHeight the row is
     * measured and its height becomes rowHeight, which then serves as the row's minimum height.
     */
    public void setupRow(View header, Integer pos, boolean updateHeight)
    {
        forEach(header, pos, ViewIds.alraFenSell);
        forEach(header, pos, ViewIds.alraFenBuy);
        FixedColumnTextView priceView2 = (FixedColumnTextView)header.findViewById(ViewIds.alraFenPrice);
        priceView2.textSize(textSizes[textSizeIndex]);
        priceView2.setTextSize(textSizes[textSizeIndex]);
        if (updateHeight) {
            int spec = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.AT_MOST);
            header.measure(spec, spec);
            rowHeight = header.getMeasuredHeight();
        }
        header.setMinimumHeight(rowHeight);
    }

    /**
     * Wires one row cell: click and focus listeners, the current text size on both the column
     * setter and the standard one, and the row index tag only when pos is non-null, so resizing
     * keeps existing tags.
     */
    public final void forEach(View row, Integer pos, int rowLayoutId)
    {
        FixedColumnTextView priceView = (FixedColumnTextView)row.findViewById(rowLayoutId);
        priceView.setOnClickListener(getClickListener());
        if (pos != null) {
            priceView.setTag(tagKey, pos);
        }
        priceView.textSize(textSizes[textSizeIndex]);
        priceView.setTextSize(textSizes[textSizeIndex]);
        priceView.setOnFocusChangeListener(focusListener);
    }

    /**
     * The maximum is the last textSizes index, so progress maps straight to textSizeIndex;
     * setProgress runs before the listener is attached, so the initial value does not trigger
     * applyTextSize.
     */
    public final void setupSeekBar()
    {
        SeekBar seekBar = (SeekBar)findView(ViewIds.fontSizeSeekBar);
        seekBar.setMax(textSizes.length - 1);
        seekBar.setProgress(textSizeIndex);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Also runs for programmatic progress changes, not only user drags.
                textSizeIndex = progress;
                applyTextSize();
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        BaseUIUtil.forwardTouchEvents(seekBar, findView(ViewIds.fontSizeSmall), findView(ViewIds.fontSizeLarge));
    }

    public void launchActivity(Intent intent)
    {
        host.startActivityRWMode(intent);
    }

    public void resumeAdapter() {
        adapter.reload();
    }

    /**
     * The header is re-measured first so rowHeight is updated before the rows take it as their
     * minimum height; the index is then saved to AppConfig.
     */
    public void applyTextSize()
    {
        setupRow(headerView, null, true);
        AppConfig.instance.setAlraFenFont(textSizeIndex);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Passing null keeps each row's index tag from when it was created.
            setupRow(table.getChildAt(i), null, false);
        }
        table.invalidate();
    }
}
