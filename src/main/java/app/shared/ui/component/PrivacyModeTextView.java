/*
 * Shows text that is masked while the hosting context reports privacy mode on. The mask mode comes
 * from the initialDisplayMode XML attribute or from initPrivacyDisplayMode. setPrivacyText asks
 * the PrivacyAware found along the context-wrapper chain whether privacy is on, then re-applies
 * the stored color, style and text. Every setText passes through getPrivacyModeFormattedText.
 * While attached to a window, each view listens for the PRIVACY_MODE_ACTION local broadcast, so
 * one sendBroadcast call re-renders all of them. setTextColor and setTypeface record the caller's
 * values but show the privacy color and a normal style while masking is active.
 */
package app.shared.ui.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import control.AllowedFeatures;

import res.ColorIds;

import res.StyleableAttrs;

import kotlin.Unit;

import app.shared.util.BaseUIUtil;
import app.shared.util.OrderPolicy;
import utils.NumberUtils;

import text.CoreUtils;

import account.Account;

import utils.PrivacyModeBroadcastReceiver;

public class PrivacyModeTextView extends androidx.appcompat.widget.AppCompatTextView
{
    public static final String PRIVACY_MODE_ACTION = "sab.gt.PRIVACY_MODE_ACTION";

    private LocalBroadcastManager m_broadcastManager;
    private PrivacyModeBroadcastReceiver m_broadcastReceiver;
    /**
     * Null means no masking; setPrivacyText sets it to m_defDisplayMode only while privacy is on.
     */
    private PrivacyDisplayMode m_privacyDisplayMode = null;
    private PrivacyDisplayMode m_defDisplayMode;
    /**
     * Read from XML; the adjust methods restore it when an account no longer forces NORMAL.
     */
    private PrivacyDisplayMode m_initialDisplayMode;
    private int m_privacyColor;
    private int m_origColor;
    private int m_origStyle;
    /**
     * Last unmasked text accepted by setText, re-applied whenever the privacy state changes.
     */
    private CharSequence m_origText;
    private boolean m_keepOriginalTextColor;
    private boolean m_forceLtr = false;
    private boolean m_neverShrink = false;

    public PrivacyModeTextView(Context context)
    {
        super(context);
    }

    public static void adjustPrivacyModeForAccount(PrivacyModeTextView textView, Account account)
    {
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), account != null && account.isRestricted());
    }

    private void initPrivacyDisplayMode()
    {
        // Captured before the mode is set up, because setPrivacyText resets color and style to
        // these stored values.
        m_privacyColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.PRIVACY_COLOR);
        m_origColor = getTextColors().getDefaultColor();

        // getTypeface can be null when no typeface was set, so DEFAULT stands in to read the
        // style.
        Typeface t = getTypeface() == null ? Typeface.DEFAULT : getTypeface();
        m_origStyle = t.getStyle();

        initPrivacyDisplayMode(m_initialDisplayMode);
    }

    public PrivacyModeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readAttribs(attrs);
        initPrivacyDisplayMode();
    }

    public static void adjustPrivacyModeForAccount(PrivacyModeTextView textView, String accountId)
    {
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), Account.isRestrictedName(accountId));
    }

    /**
     * readAttribs is not called here, so m_initialDisplayMode stays null and the call below
     * returns without registering a receiver.
     */
    public PrivacyModeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPrivacyDisplayMode();
    }

    public void initPrivacyDisplayMode(PrivacyDisplayMode displayMode)
    {
        if (!AllowedFeatures.privacyModeSetting.isAllowed(true))
            return;

        m_defDisplayMode = displayMode;
        // A null mode, or a context chain with no PrivacyAware, stores the mode but sets up no
        // receiver and does no re-render.
        if (displayMode == null || getIPrivacyModeHolder(getContext()) == null)
            return;

        initBroadcast(getContext());
        setPrivacyText();
    }

    public static void adjustPrivacyModeAliasForAccount(PrivacyModeTextView textView, Account account)
    {
        // NORMAL is forced when the account id equals its alias, the account is restricted, or
        // isImpactExplore holds. A null account restores the initial mode.
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(),
                account != null && (CoreUtils.stringsEqual(account.getAccountId(), account.getAlias()) ||
                        account.isRestricted() || AllowedFeatures.isImpactExplore()));
    }

    public static void adjustPrivacyModeDisable(PrivacyModeTextView textView)
    {
        adjustPrivacyModeImpl(textView, textView.privacyDisplayMode(), true);
    }

    /**
     * The comparison uses the current mode, which is null while privacy is off. Example: with an
     * initial mode M and privacy off, mode is null, so forceDefault false still reinitializes with
     * M. With forceDefault true and mode M, the view is reset to NORMAL, which isPrivacyModeActive
     * treats as inactive.
     */
    private static void adjustPrivacyModeImpl(PrivacyModeTextView textView, PrivacyDisplayMode mode, boolean forceDefault)
    {
        if (forceDefault)
        {
            if (mode != PrivacyDisplayMode.NORMAL)
                textView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        }
        else
        {
            if (mode != textView.initialPrivacyMode())
                textView.initPrivacyDisplayMode(textView.initialPrivacyMode());
        }
    }

    private PrivacyAware getIPrivacyModeHolder(Context c)
    {
        // Unwraps ContextWrapper base contexts until a PrivacyAware or a non-wrapper context is
        // reached.
        if (c instanceof PrivacyAware p)
        {
            return p;
        }
        else if (c instanceof ContextWrapper cw)
        {
            return getIPrivacyModeHolder(cw.getBaseContext());
        }

        return null;
    }

    private void initBroadcast(Context context)
    {
        // The receiver is created once and reused. If the view is not yet attached,
        // onAttachedToWindow registers it later. The callback ignores its flag and re-reads the
        // state from the holder.
        if (m_broadcastReceiver == null)
        {
            m_broadcastManager = LocalBroadcastManager.getInstance(context);
            m_broadcastReceiver = new PrivacyModeBroadcastReceiver(privacyOn ->
            {
                setPrivacyText();
                return Unit.INSTANCE;
            });

            if (isAttachedToWindow())
                registerReceiver(m_broadcastReceiver);
        }
    }

    private void readAttribs(AttributeSet attrs)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.PrivacyModeTextView);
        try
        {
            m_forceLtr = a.getBoolean(StyleableAttrs.PrivacyModeTextView_forceLtr, m_forceLtr);
            m_keepOriginalTextColor = a.getBoolean(StyleableAttrs.PrivacyModeTextView_keepOriginalTextColor, false);

            // MAX_VALUE marks an absent attribute and gives a null mode. Otherwise the value is
            // used as an ordinal, so the XML values must follow PrivacyDisplayMode's declaration
            // order.
            int val = a.getInt(StyleableAttrs.PrivacyModeTextView_initialDisplayMode, Integer.MAX_VALUE);

            m_initialDisplayMode = val != Integer.MAX_VALUE ? PrivacyDisplayMode.values()[val] : null;
            m_neverShrink = a.getBoolean(StyleableAttrs.PrivacyModeTextView_neverShrink, m_neverShrink);
        }
        finally
        {
            a.recycle();
        }
    }

    private void registerReceiver(BroadcastReceiver receiver)
    {
        IntentFilter filter = new IntentFilter(PrivacyModeTextView.PRIVACY_MODE_ACTION);
        m_broadcastManager.registerReceiver(receiver, filter);

        // Re-rendering on registration picks up any privacy change broadcast while the view was
        // detached.
        setPrivacyText();
    }

    public static void sendBroadcast(Context context)
    {
        final Intent intent = new Intent(PrivacyModeTextView.PRIVACY_MODE_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void unRegisterReceiver(BroadcastReceiver receiver)
    {
        m_broadcastManager.unregisterReceiver(receiver);
    }

    public CharSequence getPrivacyModeFormattedText(CharSequence text)
    {
        // A null input becomes empty, so m_origText is never null after a call that gets past the
        // star check.
        if (text == null)
            text = "";

        // Text with more than two '*' characters is returned as is
        int starCount = 0;
        // Example: "**12" has two stars and is formatted. "***" returns at the third star
        // unchanged, and m_origText keeps its previous value.
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '*')
            {
                starCount++;
                if (starCount > 2)
                    return text;
            }
        }

        m_origText = text;
        PrivacyDisplayMode mode = privacyDisplayMode();
        return mode != null ? mode.getFormattedText(text) : text;
    }

    public PrivacyDisplayMode initialPrivacyMode()
    {
        return m_initialDisplayMode;
    }

    public boolean isPrivacyModeActive()
    {
        return m_privacyDisplayMode != null && m_privacyDisplayMode != PrivacyDisplayMode.NORMAL;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (m_broadcastReceiver != null)
            registerReceiver(m_broadcastReceiver);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (m_broadcastReceiver != null)
            unRegisterReceiver(m_broadcastReceiver);
    }

    public PrivacyDisplayMode privacyDisplayMode()
    {
        return m_privacyDisplayMode;
    }

    public void setPrivacyText()
    {
        PrivacyAware ph = getIPrivacyModeHolder(getContext());
        if (ph != null)
        {
            // With privacy off the mode becomes null, so the text below is shown unmasked.
            m_privacyDisplayMode = ph.privacyMode() ? m_defDisplayMode : null;

            // Color and typeface go first so they use the updated mode, then the stored text is
            // formatted again through setText.
            setTextColor(m_origColor);
            setTypeface(getTypeface(), m_origStyle);
            setText(m_origText);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        text = getPrivacyModeFormattedText(text);
        if (m_forceLtr)
            text = BaseUIUtil.bidiWrapDefault(text);

        super.setText(text, type);

        // The minimum width only grows to the width measured before this text change, so later
        // shorter text never narrows the view.
        if (m_neverShrink)
        {
            int curW = getWidth();

            if (getMinWidth() < curW)
                setMinWidth(curW);
        }
    }

    /**
     * Shows a money amount (two decimals, grouped; a missing amount is zero) with its currency, as
     * OrderPolicy.formatAmountWithCurrency writes it; masked like any text in privacy mode.
     */
    public void setAmountAndCurrency(java.math.BigDecimal amount, String currency)
    {
        String text = NumberUtils.formatCurrency(amount != null ? amount.doubleValue() : 0d);
        // Going through setText means the amount string is also what m_origText keeps for later
        // re-renders.
        setText(OrderPolicy.formatAmountWithCurrency(text, currency));
    }

    @Override
    public void setTextColor(int origColor)
    {
        m_origColor = origColor;
        // The caller's color is always stored, so setPrivacyText can restore it once privacy turns
        // off.
        super.setTextColor(isPrivacyModeActive() && !m_keepOriginalTextColor ? m_privacyColor : m_origColor);
    }

    @Override
    public void setTypeface(Typeface tf, int style)
    {
        // NORMAL is not stored while privacy mode is active, because setTypeface is called with
        // NORMAL then and that must not overwrite the real style.
        if (style != Typeface.NORMAL || !isPrivacyModeActive())
            m_origStyle = style;

        // Example: BOLD set while masking is active is stored but shown NORMAL; when privacy turns
        // off, setPrivacyText passes BOLD back in and the text shows bold.
        super.setTypeface(tf, isPrivacyModeActive() ? Typeface.NORMAL : m_origStyle);
    }
}
