/*
 * Lets the user type a symbol, load that contract's expiries into a spinner through the
 * subscription, and continue to the chart screen. The PdfManager singleton is created in
 * onCreateGuarded and released in onDestroyGuarded unless the activity is recreating. It holds the
 * contract id, expiry list, selected name and strategy that the spinner logic and Next read.
 * Subscription callbacks (onDatesLoaded, onDatesCancelled) redraw the symbol and dates from the
 * manager. Demo mode changes the back key, nav menu, creation gate and fifth-click view.
 */
package sab.gt.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import pdf.PdfChartUserChanges;

import app.pdf.PdfExpiry;
import app.pdf.PdfMarketData;

import app.activity.base.BaseActivity;
import app.activity.base.ActivityMarker;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import shared.app.AutoLogoutMgr;
import shared.app.CrashReporter;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

import app.root.UiHelper;

import text.CoreUtils;

import app.client.Client;

import pdf.chart.PdfContractSubscription;
import pdf.chart.PdfManager;
import pdf.chart.PdfContractMenuHelper;

/**
 * Allows to input contracts for PDF charts
 */
@Deprecated
public class PdfContractActivity extends BaseActivity<PdfContractSubscription> implements ActivityMarker {
    private PdfContractSubscription m_subscription;
    private PdfContractMenuHelper m_configLogic;
    private EditText m_symbol;
    private Button m_nextButton;
    /**
     * Disabled until showDates(List) receives a non-empty expiry list.
     */
    private Spinner m_datesSpinner;

    @Override
    public PdfContractSubscription getSubscription() {
        if ( m_subscription == null) {
            PdfContractSubscription locatedSubscription = locateSubscription();
            if ( locatedSubscription != null) {
                m_subscription = locatedSubscription;
            } else {
                m_subscription  = new PdfContractSubscription( this);
            }
        }

        return m_subscription;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void onCreateGuarded( Bundle savedInstanceState) {
        setFullscreen();
        setDarkTheme();

        // Makes sure the shared PdfManager exists before the subscription and later handlers call
        // PdfManager.getInstance.
        PdfManager.ensureInstance();

        getSubscription();

        setContentView( BaseUIUtil.wrapViews( this, R.layout.pdf_contract, Control.isDemoMode()));

        m_nextButton = (Button) findViewById( R.id.next_btn);
        m_nextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                onNextBtn();
            }
        });

        m_datesSpinner = (Spinner) findViewById( R.id.date);
        m_datesSpinner.setEnabled( false);
        m_symbol = (EditText) findViewById( R.id.symbol);
        // Relies on m_subscription having been filled by the getSubscription call above.
        BaseUIUtil.setDescriptionByMode( m_symbol, m_subscription.getSelectedContractId(), "SYMBOL");
        // ORs the no-suggestions flag into the existing input type instead of replacing it.
        m_symbol.setInputType( m_symbol.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A keyboard submit hides the keyboard, then starts the same date query that Next falls
        // back to.
        BaseUIUtil.setSubmitAction(this, m_symbol, new Runnable() {
            @Override
            public void run() {
                BaseUIUtil.hideKeyboardFromBinder( PdfContractActivity.this, PdfContractActivity.getSymbol( PdfContractActivity.this).getWindowToken());
                runQueryDates( PdfContractActivity.this);
            }
        });
        if (Control.isMobileBuild()) {
            ((TextView) findViewById( R.id.coName)).setText( Control.getInstance().getTradingAccountId());
        }

        m_configLogic = new PdfContractMenuHelper( this, R.id.options);

        findViewById( R.id.about).setVisibility( View.GONE);

        findViewById( R.id.help).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                showPdfIntro( PdfContractActivity.this);
            }
        });

        // startup screen
        if( (savedInstanceState == null) && AppConfig.instance.getPdfIntroShown()) {
            showPdfIntro( this);
        }

        if( Control.isDemoMode()) {
            CrashReporter.deleteCrashLog();
        }
    }

    @Override
    public boolean allowShowNavMenu() {
        return ! Control.isDemoMode();
    }

    @Override
    public boolean allowedToCreate( boolean userActionsAllowed) {
        // In demo mode, every creation check resets the auto-logout timer, and creation depends
        // only on TwsApp.isReady.
        if( Control.isDemoMode()) {
            AutoLogoutMgr.getInstance().resetTimer();
        }

        return Control.isDemoMode() ? TwsApp.isReady() : super.allowedToCreate( userActionsAllowed);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return m_configLogic.inflateMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return m_configLogic.handleMenuItem(item) ? true : super.onOptionsItemSelected( item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return m_configLogic.prepareMenu(menu);
    }


    @Override
    public Dialog onCreateDialog(int id) {
        // Id 2 is the exit dialog that onKeyDown requests for the back key in demo mode.
        switch( id) {
            case 2: // exit dialog
                return UiHelper.createExitDialog( this);
        }

        return super.onCreateDialog( id);
    }

    /**
     * Trims the typed symbol. A blank symbol only shows a toast. Otherwise the spinner is emptied
     * and the subscription loads the contract, and the expiries are shown later through
     * onDatesLoaded.
     */
    private void queryDates() {
        String symbol = m_symbol.getText().toString();
        symbol = symbol.trim();
        if ( CoreUtils.isNotBlank( symbol)) {
            showDates( new ArrayList<PdfExpiry>());
            m_subscription.loadContract( symbol);
        } else {
            Toast.makeText( this, R.string.ENTER_SYMBOL, Toast.LENGTH_SHORT).show();
        }
    }

    public static void runQueryDates( PdfContractActivity pdfContractActivity) {
        pdfContractActivity.queryDates();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        PdfExpiry selectedDate = m_subscription.getSelectedDate();
        String selectedContractId = m_subscription.getSelectedContractId();
        // Prefers the subscription's stored contract id over the current text. The dates are then
        // redrawn from the manager, with the stored date preselected when it is still in the list.
        showSymbolAndDates( selectedContractId == null ? m_symbol.getText().toString() : selectedContractId, selectedDate);

        if( Control.isDemoMode()) {
            Client.getInstance().getConnection().refresh();
        }
    }

    @Override
    public void onSaveInstanceStateGuarded( Bundle outState) {
        // Text and spinner selection are read before super runs and stored through setSelection,
        // which onResumeGuarded reads back. The selected item is null when the spinner is empty.
        String text = m_symbol.getText().toString();
        PdfExpiry selectedItem = (PdfExpiry) m_datesSpinner.getSelectedItem();

        super.onSaveInstanceStateGuarded(outState);

        m_subscription.setSelection( text, selectedItem);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();

        // PdfManager is released only when the activity is not being recreated, so a recreated
        // screen finds the same contract data.
        if( ! states().isRecreating()) {
            PdfManager pdfManager = PdfManager.getInstance();
            pdfManager.release();
        }
    }

    public void onNextBtn() {
        PdfManager pdfManager = PdfManager.getInstance();
        List items = pdfManager.getItems();

        // Next moves on only when the manager has expiries, the spinner shows them, and
        // stringsEqual matches the typed text, untrimmed, against the manager's contract id. In
        // any other case the dates are queried again.
        boolean listLoaded = items != null && ! items.isEmpty() && m_datesSpinner.getCount() > 0;

        boolean fullDataPresent = CoreUtils.stringsEqual(
                m_symbol.getText().toString(),
                pdfManager.getContractId()) && listLoaded;

        if( fullDataPresent) {
            Intent intent = new Intent(this, PdfChartActivity.class);
            PdfExpiry selectedDate = (PdfExpiry) m_datesSpinner.getSelectedItem();
            intent.putExtra( "sab.gt.intent.expiry", selectedDate.getExpiry());

            PdfManager manager = PdfManager.getInstance();

            PdfMarketData chartData = manager.getStrategy();

            // If a strategy already exists and the manager's selected name equals the expiry being
            // opened, a RESET is applied to it first. The strategy is then cleared before the
            // chart activity starts, and the subscription is marked inactive afterwards.
            if( (chartData != null) &&
                    CoreUtils.stringsEqual( manager.getSelectedName(), selectedDate.getExpiry())) {
                MessageUtils.logWithFlag( "PdfChart reset", true);
                PdfManager.getInstance().applyChanges( PdfChartUserChanges.RESET, null);
            }

            manager.clearStrategy();
            startActivity(intent);
            m_subscription.markInactive();
        } else {
            queryDates();
        }
    }

    public void onDatesCancelled() {
        showSymbolAndDates( null, null);
    }

    /**
     * Posted to the UI thread because it can arrive from the subscription. Passing nulls makes the
     * symbol and selection come from the manager. onDatesCancelled calls the same method directly,
     * so it must be called on the UI thread.
     */
    public void onDatesLoaded() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                showSymbolAndDates( null, null);
            }
        });
    }

    public static EditText getSymbol( PdfContractActivity activity) {
        return activity.m_symbol;
    }


    /**
     * Preselects the first expiry equal to the given one, or the manager's selected name when none
     * is given. With no match, the spinner keeps its default position.
     */
    private void showDates( PdfExpiry selected) {
        PdfManager pdfManager = PdfManager.getInstance();
        List<PdfExpiry> items = pdfManager.getItems();

        showDates(items);

        String itemToShow = selected == null ? null : selected.getExpiry();
        if( itemToShow == null) {
            itemToShow = pdfManager.getSelectedName();
        }

        if( itemToShow != null && items != null) {
            int preselect = -1;

            for( int i = 0; i < items.size(); ++ i) {
                PdfExpiry pdfExpiry = items.get( i);
                String expiry = pdfExpiry.getExpiry();
                if (CoreUtils.stringsEqual( expiry, itemToShow)) {
                    preselect = i;
                    break;
                }
            }

            if( preselect != -1) {
                m_datesSpinner.setSelection( preselect);
            }
        }
    }

    /**
     * A null symbol is replaced by the manager's contract id; if that is also null, the text field
     * keeps its content.
     */
    public void showSymbolAndDates( String symbol, PdfExpiry selected) {
        if( symbol == null) {
            PdfManager pdfManager = PdfManager.getInstance();
            symbol = pdfManager.getContractId();
        }

        if( symbol != null) {
            m_symbol.setText( symbol);
        }

        showDates( selected);
    }

    /**
     * A null list is treated as empty. A new adapter is built on each call, and the spinner is
     * enabled only when there is at least one expiry.
     */
    public void showDates(List<PdfExpiry> items) {
        if( items == null) {
            items = new ArrayList<PdfExpiry>();
        }

        PdfExpiry[] pdfExpiries = items.toArray( new PdfExpiry[ items.size()]);
        DateAdapter adapter = new DateAdapter( pdfExpiries);
        m_datesSpinner.setAdapter( adapter);
        m_datesSpinner.setEnabled( ! items.isEmpty());
    }

    public static void showPdfIntro( Activity activity) {
        Intent intent = new Intent( activity, PdfIntroActivity.class);
        activity.startActivity( intent);
    }

    /**
     * The collapsed and drop-down rows both use simple_spinner_item and show the expiry string,
     * bold for regular expiries. Only the padding differs: 1 and 2 px for the collapsed row, 8 px
     * for drop-down rows. Padding is in raw pixels.
     */
    public class DateAdapter extends ArrayAdapter {
        public final LayoutInflater inflater;

        public DateAdapter(PdfExpiry[] array) {
            super( PdfContractActivity.this, android.R.layout.simple_spinner_item, array);

            this.inflater = (LayoutInflater) PdfContractActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView( position, convertView, parent, 1, 2);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindView( position, convertView, parent, 8, 8);
        }

        public final View bindView( int position, View convertView, ViewGroup parent, int leftPadding, int topPadding) {
            // Inflate a view template
            View view;
            // Reuses convertView when given; it is cast to TextView like a freshly inflated row.
            if ( convertView == null) {
                view = inflater.inflate( android.R.layout.simple_spinner_item, parent, false);
            } else {
                view = convertView;
            }

            TextView itemView = (TextView) view;
            PdfExpiry pdfExpiry = (PdfExpiry) getItem( position);
            itemView.setText( pdfExpiry.getExpiry());
            itemView.setTypeface( pdfExpiry.isRegular() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

            view.setPadding( leftPadding, topPadding, 0, topPadding);
            return view;
        }
    }

    @Override
    public View fifthClickView() {
        // In demo mode the fifth-click view is the coIcon view, and installFifthClick is forced
        // on.
        return Control.isDemoMode() ? getWindow().findViewById( R.id.coIcon) : super.fifthClickView();
    }

    @Override
    public boolean installFifthClick() {
        return Control.isDemoMode() ? true : super.installFifthClick();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
        // In demo mode the back key opens exit dialog 2 and is consumed instead of following the
        // normal back handling.
        if( Control.isDemoMode() && (keyCode == KeyEvent.KEYCODE_BACK)) {
            showDialog( 2);
            return true;
        }

        return super.onKeyDown( keyCode, event);
    }
}
