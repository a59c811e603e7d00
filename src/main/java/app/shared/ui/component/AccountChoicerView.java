/*
 * A spinner that lists the accounts supplied by an AccountPickerPopup and opens that popup, not
 * the spinner's own drop-down, when tapped. Each constructor creates the popup and a listener, and
 * init registers the listener with the popup. onResume also registers the listener with the global
 * Control and rebuilds the adapter, and onPause unregisters it. updateAdapter replaces the
 * AccountSpinnerAdapter only when the popup's accounts differ from the adapter's snapshot, then
 * updateAdapterSelection reconciles the chosen account with what the adapter can show. Selection
 * changes reported by the listener reach setSelection through its Handler, and refreshes re-run
 * updateAdapter on the UI thread.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatSpinner;

import text.CoreUtils;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds2;
import res.StyleableAttrs;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AccountChangeListener;
import account.AccountChangeListener2;
import account.AccountListener;
import account.AccountUpdateListener;
import app.shared.account.ExpandableAllocationDisplayMode;
import control.Control;
import shared.app.BaseTwsPlatform;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class AccountChoicerView extends AppCompatSpinner {

    /**
     * Message code handled by AccountChoicerListener's handler; updateAdapter removes any pending
     * message with this code because it recomputes the selection itself.
     */
    protected static final int     ACCOUNT_CHANGED = 1;

    private AccountSpinnerAdapter             m_adapter;
    /**
     * A single shared instance, so onRefresh can cancel a delayed retry with removeCallbacks
     * before scheduling another; it rebuilds the adapter and then asks AccountChoicerHolder to
     * update this view's visibility.
     */
    private final Runnable                    UPDATE_RUNNABLE = () -> {
        updateAdapter();
        AccountChoicerHolder.updateViewVisibility(this);
    };
    private final AccountPickerPopup          m_chooserLogic;
    private final AccountChoicerListener      m_accountListener;
    private boolean                           m_shouldDropTouchEvents = false;
    private float                             m_customTextSize;
    private boolean                           m_boldAppearance;
    /**
     * Starts as the view's theme color; readAttributes replaces it with the COLOR attribute when
     * present, and mainColor() changes it later and pushes it into the current adapter.
     */
    private int                               m_mainColor = BaseUIUtil.getViewThemeColor(this, ColorIds.MAIN_COLOR);
    private int                               m_customDropDownIconResId;

    /**
     * The popup comes from the overridable createAccountChooserLogic and must exist before init
     * attaches the listener to it; an override runs before a subclass's own field initializers.
     */
    public AccountChoicerView(Context context) {
        super(context);
        m_accountListener = new AccountChoicerListener();
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        init(context, null);
    }

    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_accountListener = new AccountChoicerListener();
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        init(context, attrs);
    }

    public AccountChoicerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_accountListener = new AccountChoicerListener();
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        init(context, attrs);
    }

    public static Control control() {
        return Control.instance();
    }

    /**
     * Falls back to Control's current account only when the argument is null; a popup with no
     * selected account therefore resolves to the global account.
     */
    public static Account getSelectedAccountOrGlobal(Account account) {
        return account == null ? control().getCurrentAccount() : account;
    }

    /**
     * Fills the closed spinner's label with privacy masking, color, size, weight and an optional
     * trailing icon, and leaves the drop-down rows to AccountRowBinder.
     */
    public static class AccountSpinnerAdapter extends ArrayAdapter<Account> {
        public final List<Account>                  accounts;
        public final int                            dropDownIconResId;
        public       int                            textColor;
        public final AccountRowBinder               rowBinder;
        public       float                          textSize;
        public       boolean                        bold;

        public AccountSpinnerAdapter(Context context, int customTextResId, int textViewResId, List<Account> accounts, int mainColor,
                float textSize, boolean boldAppearance, int dropDownIconResId) {
            super(context, customTextResId, textViewResId, accounts);
            // A separate copy of the list taken at construction; updateAdapter compares the
            // popup's current accounts against this snapshot to decide whether to rebuild.
            this.accounts     = new ArrayList<>(accounts);
            this.textColor    = mainColor;
            this.textSize     = textSize;
            this.bold         = boldAppearance;
            this.rowBinder    = new AccountRowBinder(context);
            this.dropDownIconResId = dropDownIconResId;
        }

        public List<Account> getAccounts() {
            return accounts;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public void setTextColor(int color) {
            this.textColor = color;
        }

        @Override
        public View getDropDownView(int pos, View v, ViewGroup parent) {
            // Drop-down rows are filled by AccountRowBinder, so the styling fields of this adapter
            // affect only the closed label built in getView.
            View dropDownView = super.getDropDownView(pos, v, parent);
            rowBinder.bind(dropDownView, getItem(pos));
            return dropDownView;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            View view = super.getView(pos, v, parent);
            Account account = getItem(pos);
            TextView textView = (TextView) view.findViewById(ViewIds.ACCOUNT_NAME);
            // The real name is shown when names are enabled globally or the account is not hidden,
            // and a null item gets empty text; only a hidden account with names turned off gets
            // the privacy label.
            if (control().getCacheManager().showAccountNames() || account == null || !account.isHidden()) {
                textView.setText(account != null ? account.displayName() : "");
            } else {
                textView.setText(StringIds2.PRIVACY_MODE_LABEL);
            }
            if (textView instanceof PrivacyModeTextView) {
                PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) textView, account);
            }
            textView.setTextColor(textColor);
            // A size of 0, the default when the TEXT_SIZE attribute is absent, keeps the layout's
            // own size; positive values are applied as pixels.
            if (textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            if (bold) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }

            // -1 is the default readAttributes uses when no DROP_DOWN_ICON is set, so no icon is
            // added.
            if (dropDownIconResId != -1) {
                Drawable icon = AppCompatResources.getDrawable(textView.getContext(), dropDownIconResId);
                if (icon != null) {
                    // The icon is tinted with the theme's primary text color rather than
                    // textColor, and placed after the text with 4 dp padding.
                    icon.setTint(BaseUIUtil.getThemeColor(textView.getContext(), android.R.attr.textColorPrimary));
                    
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                    textView.setCompoundDrawablePadding(BaseUIUtil.dpToPx(4));
                    // Wrapping the text width keeps the icon right after the label instead of at
                    // the far edge of the view.
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            return view;
        }
    }

    public boolean respectPrivacyMode() {
        return m_chooserLogic.isAllowDismiss();
    }

    public Account selectedAccount() {
        return m_chooserLogic.getSelectedAccount();
    }

    /**
     * The privacy flag is stored as the popup's allow-dismiss flag; customComboTextResid reads it
     * to pick the privacy-aware label layout, which takes effect when updateAdapter next builds an
     * adapter.
     */
    public void respectPrivacyMode(boolean respectPrivacyMode) {
        m_chooserLogic.setAllowDismiss(respectPrivacyMode);
    }

    public void selectedAccount(Account selectedAccount) {
        m_chooserLogic.setSelectedAccount(selectedAccount);
    }

    public AccountSpinnerAdapter adapter() {
        return m_adapter;
    }

    public void addAccounListener( AccountListener l) {
        m_chooserLogic.addListener( l);
    }

    public void allocationDisplayMode( ExpandableAllocationDisplayMode mode) {
        m_chooserLogic.setDisplayMode( mode);
    }

    public void allowedAllocIds(List<String> allowedSelectionIds) {
        m_chooserLogic.setSelectedIds( allowedSelectionIds);
    }

    /**
     * Only stores allowExpand on the popup; updateAdapterSelection reads it to choose between
     * AccountPickerPopup.switchAllocation and a plain setSelectedAccount.
     */
    public void changeAccount( boolean allowExpand) {
        m_chooserLogic.setAllowExpand( allowExpand);
    }

    public AccountPickerPopup chooserLogic() {
        return m_chooserLogic;
    }

    public AccountPickerPopup createAccountChooserLogic(Context context, View anchor) {
        return new AccountPickerPopup( anchor);
    }

    public int customComboTextResid() {
        return m_chooserLogic.isAllowDismiss() ? LayoutIds.COMBO_TEXT_PRIVACY : LayoutIds.COMBO_TEXT;
    }

    public void dropTouchEvents(boolean value) {
        m_shouldDropTouchEvents = value;
    }

    /**
     * Attributes are read here before any updateAdapter call, since each adapter copies the color,
     * size, boldness and icon at creation.
     */
    public void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        setLongClickable( false);
        m_chooserLogic.addListener(m_accountListener);
    }

    public void mainColor(int mainColor) {
        this.m_mainColor = mainColor;
        if (adapter() != null) {
            adapter().setTextColor(mainColor);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        m_chooserLogic.dismiss();
    }

    public void onPause() {
        control().removeAccountListener( m_accountListener);

        // An account that is no longer valid is cleared, so the next updateAdapterSelection falls
        // back to Control's current account or the first adapter item.
        if ( !Account.isValid( m_chooserLogic.getSelectedAccount() ) ) {
            m_chooserLogic.setSelectedAccount( null);
        }
    }

    public void onResume() {
        // Pairs with the removal in onPause; updateAdapter then syncs the adapter and selection
        // with the popup's current accounts.
        control().addAccountListener( m_accountListener);
        updateAdapter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false passes the event on to the parent and skips performClick.
        if (m_shouldDropTouchEvents) {
            return false;
        }

        if ( event.getAction() == MotionEvent.ACTION_UP && isEnabled() ) {
            performClick();
        }

        // Every event is consumed, so the spinner's own drop-down never opens; only an ACTION_UP
        // on an enabled view opens the popup through performClick.
        return true;
    }

    @Override
    public boolean performClick() {
        // Replaces the spinner's drop-down with the account popup, including clicks that do not
        // come from touch.
        showAllocationDialog();
        return true;
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.ATTRS, 0, 0);

        try {
            m_mainColor = ta.getColor(StyleableAttrs.COLOR, m_mainColor);
            // Read as an integer with default 0, which getView treats as no custom size.
            m_customTextSize = ta.getInt(StyleableAttrs.TEXT_SIZE, 0);
            m_boldAppearance = ta.getBoolean(StyleableAttrs.BOLD, false);
            this.m_customDropDownIconResId = ta.getResourceId(StyleableAttrs.DROP_DOWN_ICON, -1);
        } catch (Exception e) {
            MessageUtils.logException(e);
        } finally {
            // The TypedArray is recycled even when reading fails; fields not yet read keep their
            // earlier values.
            ta.recycle();
        }
    }
    
    public void removeAccounListener(AccountListener l) {
        m_chooserLogic.removeListener(l);
    }

    public void sendRequest(boolean showAllLinkedAccounts) {
        m_chooserLogic.setShowAll(showAllLinkedAccounts);
    }

    public void setBoldAppearance(boolean v) {
        this.m_boldAppearance = v;
        if(adapter() != null)
            adapter().setBold(m_boldAppearance);
    }
    
    public void setCustomtextSize(float customTextSize) {
        this.m_customTextSize = customTextSize;
        if(adapter() != null)
            adapter().setTextSize(customTextSize);
    }

    public void showAllocationDialog() {
        m_chooserLogic.show();
    }

    public void showAllocations(long maxUpdateTimeout) {
        m_chooserLogic.setTimeoutMillis( maxUpdateTimeout);
    }

    public void updateAdapter() {
        List<Account> accounts = m_chooserLogic.getAccounts();
        // Rebuild when there is no adapter, the adapter is empty, the sizes differ, or the
        // snapshot lacks any popup account; for example [A, B] against [A, C] has equal sizes but
        // fails containsAll. Otherwise the existing adapter and its selection are kept.
        if (    getAdapter() == null  || m_adapter == null || m_adapter.getCount() == 0 || 
                m_adapter.getCount() != accounts.size() || !m_adapter.getAccounts().containsAll(accounts)) {
            m_adapter = new AccountSpinnerAdapter( getContext(), customComboTextResid(), ViewIds.ACCOUNT_NAME, accounts, 
                    m_mainColor, m_customTextSize, m_boldAppearance, m_customDropDownIconResId); 
            // Drop-down rows use their own layout, while the closed label uses the layout chosen
            // by customComboTextResid.
            m_adapter.setDropDownViewResource(LayoutIds.DROP_DOWN_ITEM);
            setAdapter(m_adapter);
        }

        // Pending position updates from accountSelected are dropped, since they may point into the
        // old adapter and the selection is recomputed right after.
        m_accountListener.handler.removeMessages( ACCOUNT_CHANGED);
        updateAdapterSelection();
    }

    public void updateAdapterSelection() {
        Account selected = getSelectedAccountOrGlobal( m_chooserLogic.getSelectedAccount() );
        // When the resolved account is null or missing from a non-empty adapter, item 0 is used;
        // for example a global account X with adapter [A, B] gives position -1, so A is chosen and
        // the switch is logged. An empty adapter skips this and passes the resolved account on
        // unchanged.
        if ( adapter().getCount() > 0 && (selected == null || adapter().getPosition( selected) < 0) ) {
            Account account = adapter().getItem( 0);
            // With expansion allowed, the first account is applied through
            // AccountPickerPopup.switchAllocation with the popup's show-all flag; otherwise it is
            // only stored as the popup's selection.
            if (m_chooserLogic.isAllowExpand() && account != null) {
                AccountPickerPopup.switchAllocation( account, m_chooserLogic.isShowAll(), getContext() );
            } else {
                m_chooserLogic.setSelectedAccount( account);
            }
            MessageUtils.logWithFlag( String.format( "AccountChoicerView.updateAdapter: application global account %s is out of range for displaying screen, switching to %s", selected, account), true);
            selected = account;
        }

        // The popup is told the final account in every case, including when it already matched.
        m_chooserLogic.selectAccount( selected);
    }

    /**
     * Receives account events from both the popup and Control, and turns them into adapter
     * rebuilds or spinner position changes.
     */
    public class AccountChoicerListener extends AccountChangeListener {
        public final Handler handler = new Handler() {
            @Override public void handleMessage( Message msg) {
                if ( msg.what == ACCOUNT_CHANGED) {
                    Adapter adapter = getAdapter();
                    // getPosition returns -1 for an account not in the adapter, and this range
                    // check skips that as well as positions left over from a larger adapter.
                    if ( adapter != null && msg.arg1 >= 0 && msg.arg1 < adapter.getCount() ) {
                        setSelection( msg.arg1);
                    }
                }
            }
        };

        @Override public void onRefresh() {
            // Cancels a retry still waiting, so at most one delayed update is pending at a time.
            handler.removeCallbacks( UPDATE_RUNNABLE);
            // If the current account is not yet among the popup's accounts, the update is retried
            // 1.5 s later, and each further refresh restarts that wait.
            if ( m_chooserLogic.getAccounts().contains( control().getCurrentAccount() ) ) {
                BaseTwsPlatform.runOnUiThread( UPDATE_RUNNABLE);
            } else {
                handler.postDelayed( UPDATE_RUNNABLE, 1500L); // retry after 1500ms
            }
        }

        @Override public void accountSelected( Account newAccount) {
            SpinnerAdapter adapter = AccountChoicerView.this.getAdapter();
            // Ignored when no adapter is set yet or the spinner already shows this account.
            if ( adapter != null && !CoreUtils.objectsEqual( AccountChoicerView.this.getSelectedItem(), newAccount) ) {
                Message message = new Message();
                message.what = ACCOUNT_CHANGED;
                // The position goes through the handler, so setSelection runs on the handler's
                // thread after any message already queued.
                message.arg1 = ( (ArrayAdapter<Account>)adapter).getPosition( newAccount);
                handler.sendMessage( message);
                // The popup's selection is updated at once, before the queued setSelection runs.
                selectedAccount( newAccount);
            }
        }

        public void accountUpdated( Account account) {
            // Account data changes rebuild on the UI thread; updateAdapter keeps the current
            // adapter when the account set is unchanged.
            BaseTwsPlatform.runOnUiThread( AccountChoicerView.this::updateAdapter);
        }
    }
}
