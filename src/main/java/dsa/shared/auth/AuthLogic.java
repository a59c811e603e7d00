/*
 * Drives a second-factor authentication screen for a host activity. Static helpers end or abort
 * the auth flow and set view visibility. An instance wires the host's views in its constructor:
 * the code fields, the toolbar icon and the help, change-device and b2f buttons. It shows the
 * card-image or text challenge that initChallenge pulls from the host's processor, and saveState
 * and the constructor carry that challenge across recreation. Code entry ends in submitCode,
 * reached from the Enter key, the IME done action or onSubmit, and its result goes to
 * host.onAuthCodeSubmit. For auth type 4, doOnePass hands the challenge to an external app through
 * ADsaManager, and createDialog turns the dialog ids the constructor passes to showDialog into
 * dialogs.
 */
package dsa.shared.auth;

import app.config.AppServices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.OneTimePasscodeProcessor;

import control.Control;
import control.LoginTelemetryBase;

import text.CoreUtils;

import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shared.app.BaseClient;
import sab.gt.app.R;
import app.shared.ui.SimpleTextWatcher;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;

import utils.BaseLogger;
import utils.CollectionUtil;
import utils.MessageUtils;
import utils.StringHelper;

import app.compat.AndroidResources;

public class AuthLogic
{

    /**
     * The screen this logic drives: it supplies the auth processor, view ids and views, and
     * receives the b2f click. Callbacks such as onAuthCodeSubmit and onChangeDevice come from the
     * inherited AuthCodeListener interface.
     */
    public interface AuthHost extends ADsaManager.AuthCodeListener
    {
        BaseAuthProcessor authProcessor();

        void onB2fRoClick();

        int editAuthCodeViewId();

        int editAuthCode2ViewId();

        int imageChallengeViewId();

        int textChallengeViewId();

        @NonNull TwsToolbar getTwsToolbar();

        /**
         * May be null; the OTP delivery click checks for that before showing its dialog.
         */
        @Nullable Activity activity();

        @NonNull View contentView();
    }

    /**
     * True only for the ids held in AUTH_TYPES (1, 2, 3, 4, 7, 8), so 5 gives false. The list
     * holds boxed Integers, so contains compares by value and the int argument is autoboxed first.
     */
    public static boolean isAuthType(int type)
    {
        return AUTH_TYPES.contains(type);
    }

    public static void finishAuth(boolean showLoginScreen)
    {
        finishAuth(showLoginScreen, null);
    }

    /**
     * Clears any pending background disconnect first. It then tells the client whether to show the
     * login screen, finishes the given activity if there is one and reports the second factor as
     * cancelled to login telemetry. The one-argument form passes null, so no activity is finished.
     */
    public static void finishAuth(boolean showLoginScreen, @Nullable Activity activity)
    {
        ADsaManager.clearBackgroundDisconnect();
        BaseClient.getInstance().showLogin(showLoginScreen);
        if (activity != null)
        {
            activity.finish();
        }
        LoginTelemetryBase.getInstance().onSecondFactorCancel();
    }

    /**
     * Finishes the activity and returns true when there is no processor or when the processor is a
     * token-select one, logging the reason together with the activity. Any other processor returns
     * false and leaves the screen open.
     */
    public static boolean abortIfNotAllowed(BaseAuthProcessor authProcessor, Activity listener)
    {
        // A null excuse means the screen may stay.
        String excuse = authProcessor == null ? "Abort due to already passed auth! "
                : (authProcessor instanceof BaseAuthTokenSelectProcessor ? "Abort due \"CHANGE DEVICE\"! " : null);
        if (CoreUtils.isNotEmpty(excuse))
        {
            MessageUtils.logInfo(excuse + listener);
            listener.finish();
            return true;
        }
        return false;
    }

    /** Back pressed on the second-factor screen: the auth is given up (login screen again when asked). */
    /** Sets whether the session is logged on (the client's auth state; false after the LorvaVia landing page drops the session). */
    public static void setAuthenticated(boolean authenticated)
    {
        BaseClient.getInstance().getAuthState().setAuthenticated(authenticated);
    }

    /**
     * Whether the session may go on with the token it switched to. Disabling it (streamline login: the token is reset
     * before the login screen) makes the auth state forget the token and the logon; an enabled state comes with the
     * next tokens (onTokens).
     */
    public static void setAuthEnabled(boolean enabled)
    {
        // Only false has an effect here, and it resets the auth state; true leaves the state
        // untouched.
        if (!enabled)
        {
            BaseClient.getInstance().getAuthState().reset();
        }
    }

    /**
     * Same as finishAuth without an activity, so no screen is finished by this call.
     */
    public static void onCancel(boolean showLoginScreen)
    {
        finishAuth(showLoginScreen);
    }

    /** The screen finishes itself when the auth already passed (or the device is being changed). */
    public static boolean finishIfAuthenticated(BaseAuthProcessor authProcessor, Activity activity)
    {
        return abortIfNotAllowed(authProcessor, activity);
    }

    /**
     * Hides each id in gone, then shows each id in visible, and skips any id absent from the
     * layout. The optional panel is set apart: unless it was in gone, its visibility is set last
     * from the app's optional-panel setting, which overrides the visible list. For example, gone =
     * {optionalPanel} keeps it hidden whatever the setting.
     */
    public static void applyVisibility(View contentView, @NonNull int[] gone, @NonNull int[] visible)
    {
        boolean needExtra = false;
        for (int viewId : gone)
        {
            View view = contentView.findViewById(viewId);
            if (view != null)
            {
                view.setVisibility(View.GONE);
            }
            // Remembers whether the caller hid the optional panel explicitly, so the setting below
            // is not applied over that choice.
            needExtra = needExtra || viewId == ViewIds.optionalPanel;
        }
        for (int viewId : visible)
        {
            View view = contentView.findViewById(viewId);
            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }
        }
        if (!needExtra)
        {
            View xpseudoView = contentView.findViewById(ViewIds.optionalPanel);
            if (xpseudoView != null)
            {
                xpseudoView.setVisibility(AppServices.getInstance().isOptionalPanelEnabled() ? View.VISIBLE : View.GONE);
            }
        }
    }

    // Auth types 7 and 8 take a six-digit numeric code.
    public static boolean isSixDigitType(int authType)
    {
        return (authType == 7)
                || (authType == 8);
    }

    // The six-digit codes are sent to the user (type 8: one-time passcode delivery), so the screen
    // shows the note to wait for the code, and titles itself as a code-only entry.
    public static boolean hasWaitingNote(int authType)
    {
        return isSixDigitType(authType);
    }

    /**
     * Casts to the platinum processor, so a non-null processor of any other class throws
     * ClassCastException. A null processor gives MERGED_NOT_ACTIVATED; otherwise ADsaManager
     * resolves the state from the processor's challenge string and key.
     */
    @CheckResult
    public static ADsaManager.DsaChallengeProcessor resolveDsaProcessor(BaseAuthProcessor authProcessor)
    {
        BasePlatinumProcessor p = (BasePlatinumProcessor) authProcessor;
        if (p != null)
        {
            String verifier = p.getPlatinumKey();
            return ADsaManager.resolveChallengeProcessor(p.getPlatinumString(), verifier);
        }
        return ADsaManager.DsaChallengeProcessor.MERGED_NOT_ACTIVATED;
    }

    /** The DSA challenge state of the processor (resolveDsaProcessor under the name the auth screen uses). */
    public static ADsaManager.DsaChallengeProcessor challengeState(BaseAuthProcessor authProcessor)
    {
        return resolveDsaProcessor(authProcessor);
    }

    public static final BaseLogger LOG = new BaseLogger("AuthLogic: ");

    /**
     * The auth types this screen handles, as a raw list of boxed Integers; only isAuthType reads
     * it.
     */
    public static final List AUTH_TYPES = new ArrayList<>(Arrays.asList(new Integer[]
    {1, 2, 3, 4, 7, 8}));

    public final View extraView;
    public final View onlineView;
    public final View offlineView;
    public final TextView instructionView;
    public final View adsContainer;
    public final View adsDismiss;

    /**
     * Always present in the layout: the constructor attaches listeners to it without a null check.
     */
    public final EditText codeField;
    public final EditText codeField2;

    public final View b2fView;
    public final View helpView;
    public final View changeDeviceView;

    /**
     * The constructor's gone ids as a list; setModeVisibility keeps the extra panel hidden when
     * its id is here.
     */
    public final List hiddenIds;

    /**
     * Fixed at construction; both isActive and isFromLogin return it.
     */
    public final boolean active;
    /**
     * Characters the first field needs before the second one is enabled: 4 for a DSA token, 5
     * otherwise. It is set by showPlatinumChallenge and stays 0 until then.
     */
    public int codeLength;
    public int authType;

    /**
     * Raw image bytes of the card challenge. saveState keeps them across recreation, and
     * initChallenge compares them to skip an unchanged redraw.
     */
    public byte[] bingoChallenge;

    /**
     * The text challenge; a six-character value, spaces ignored, switches the screen to two-field
     * entry.
     */
    public String platinumChallenge;

    /**
     * Its click runs the constructor's onBack, and setModeVisibility shows or hides it.
     */
    public ImageView toolbarIcon;

    public AuthHost host;

    /**
     * The code field listeners are attached first. The gone/visible lists are applied before the
     * left and center panel widths are checked, because those checks read visibility. Saved
     * challenges are redrawn only once the views are found. The layout must contain the code
     * field, the toolbar icon, the b2f button and the change-device button, since these are used
     * without null checks.
     */
    public AuthLogic(AuthHost host, @Nullable Bundle savedInstanceState, @NonNull int[] gone, @NonNull int[] visible, int authType, boolean twoFieldsCode, boolean active,
            Runnable onBack)
    {
        this.host = host;
        this.authType = authType;
        this.active = active;
        final View contentView = host.contentView();

        codeField = (EditText) contentView.findViewById(host.editAuthCodeViewId());
        codeField.setOnEditorActionListener(editorActionListener);
        codeField.setOnKeyListener(keyListener);

        codeField2 = (EditText) contentView.findViewById(host.editAuthCode2ViewId());

        instructionView = (TextView) contentView.findViewById(ViewIds.dsaInstruction);
        adsContainer = contentView.findViewById(ViewIds.dsaAdsContainer);
        adsDismiss = contentView.findViewById(ViewIds.dsaAdsDismiss);
        onlineView = contentView.findViewById(ViewIds.onlinePanel);
        offlineView = contentView.findViewById(ViewIds.offlinePanel);
        extraView = contentView.findViewById(ViewIds.extraPanel);
        // Copied into a list so that setModeVisibility can test membership later.
        hiddenIds = CollectionUtil.toIntList(gone);

        // The ads stay hidden until showDsaAds makes them visible.
        if (adsContainer != null)
        {
            adsContainer.setVisibility(View.GONE);
        }

        TwsToolbar toolbar = host.getTwsToolbar();
        toolbarIcon = (ImageView) toolbar.findViewById(ViewIds.toolbarIcon);

        // Two-field entry shows a back arrow as the toolbar navigation.
        if (twoFieldsCode)
        {
            toolbar.setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
        }

        toolbarIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBack.run();
            }
        });

        applyVisibility(contentView, gone, visible);

        if (twoFieldsCode)
        {
            TextView textsub = (TextView) contentView.findViewById(ViewIds.subtitle);
            textsub.setText(Html.fromHtml(AndroidResources.getString(StringIds2.twoFieldsSubtitle)));
        }

        // When exactly one of the left and center panels is visible, its width is set to the full
        // parent width. When both or neither are visible, the widths stay as laid out.
        View leftView = contentView.findViewById(ViewIds.leftPanel);
        View centerView = contentView.findViewById(ViewIds.centerPanel);
        if ((leftView != null) && (centerView != null))
        {
            if ((leftView.getVisibility() == View.VISIBLE) && (centerView.getVisibility() != View.VISIBLE))
            {
                ViewGroup.LayoutParams params = leftView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else
            {
                if ((leftView.getVisibility() != View.VISIBLE) && (centerView.getVisibility() == View.VISIBLE))
                {
                    ViewGroup.LayoutParams params = centerView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        }

        // Restores the challenges after recreation. A non-null byte array redraws the card image;
        // a non-empty string redraws the text challenge and, for six characters, brings back the
        // second field.
        if (savedInstanceState != null)
        {
            bingoChallenge = savedInstanceState.getByteArray("bingoChallenge");
            if (bingoChallenge != null)
            {
                showBingoChallenge();
            }
            platinumChallenge = savedInstanceState.getString("platinumChallenge");
            if (CoreUtils.isNotEmpty(platinumChallenge))
            {
                showPlatinumChallenge();
            }
        }

        b2fView = contentView.findViewById(ViewIds.b2fButton);
        b2fView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleB2fClick();
            }
        });

        helpView = contentView.findViewById(ViewIds.helpButton);
        // Captured once. The help click and the done-processor check below use it, while the
        // delivery-button click asks the host again each time.
        final Activity listener = this.host.activity();
        if (helpView != null)
        {
            helpView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // createDialog maps id 88 to the auth help message dialog.
                    listener.showDialog(88);
                }
            });
        }

        changeDeviceView = contentView.findViewById(ViewIds.changeDeviceButton);
        changeDeviceView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AuthLogic.this.hideKeyboard();
                host.onChangeDevice();
            }
        });

        TextView kony = (TextView) contentView.findViewById(ViewIds.keyAppTitle);
        if (kony != null)
        {
            kony.setText(AndroidResources.getFormattedString(StringIds2.keyAppTitle, "Acme Token"));
        }
        kony = (TextView) contentView.findViewById(ViewIds.keyAppHint);
        if (kony != null)
        {
            kony.setText(AndroidResources.getFormattedString(StringIds2.keyAppHint, "Acme Token"));
        }

        // Types 7 and 8 limit the first field to six characters and switch it to a number keypad.
        if (isSixDigitType(this.authType))
        {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(6);
            codeField.setFilters(FilterArray);
            codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // One-time passcode
        if (this.authType == 8)
        {
            // For type 8 the layout must hold the delivery button, which is used without a null
            // check.
            View optDeliveryView = contentView.findViewById(ViewIds.otpDeliveryButton);
            optDeliveryView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Activity a = AuthLogic.this.host.activity();
                    if (a != null)
                    {
                        // createDialog maps id 143 to the delivery-method dialog from
                        // createSecurityCodeDialog.
                        AuthLogic.this.host.activity().showDialog(143);
                    }
                }
            });

            // If the one-time passcode processor is already done when the screen is built, the
            // delivery dialog opens at once.
            BaseAuthProcessor authProcessor = this.host.authProcessor();
            if ((authProcessor instanceof OneTimePasscodeProcessor) && ((OneTimePasscodeProcessor) authProcessor).isDone())
            {
                listener.showDialog(143);
            }
        }

        // Two-field entry makes both fields numeric.
        if (twoFieldsCode)
        {
            codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeField2.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Caches a delivery row's label and icon views in the row's tag, so a reused row skips
     * findViewById.
     */
    public static class DeliveryViewHolder
    {
        public final ImageView icon;

        public final TextView label;

        public DeliveryViewHolder(TextView label, ImageView icon)
        {
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Lists the delivery methods the descriptor offers, in the fixed order SMS, voice, email. A
     * list position therefore does not map to a fixed method; each item carries its own type (1, 2
     * or 4).
     */
    public static class DeliveryAdapter extends BaseAdapter
    {
        public final ArrayList items;

        public final LayoutInflater inflater;

        public static class DeliveryItem
        {
            public final int type;

            public final String label;

            public final int iconRes;

            public DeliveryItem(int type, String label, int iconRes)
            {
                this.type = type;
                this.label = label;
                this.iconRes = iconRes;
            }
        }

        public DeliveryAdapter(Context context, AuthenticationMessageSWTK.SwtkTokenDescriptor descriptor)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The descriptor's flag count is only the initial capacity; the entries that are
            // actually added decide getCount.
            items = new ArrayList(descriptor.countFlags());

            if (descriptor.hasSms())
            {
                items.add(new DeliveryItem(1, AndroidResources.getString(StringIds2.deliverySms), Drawables.deliverySms));
            }

            if (descriptor.hasVoice())
            {
                items.add(new DeliveryItem(2, AndroidResources.getString(StringIds2.deliveryVoice), Drawables.deliveryVoice));
            }

            if (descriptor.hasEmail())
            {
                items.add(new DeliveryItem(4, AndroidResources.getString(StringIds2.deliveryEmail), Drawables.deliveryEmail));
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            DeliveryViewHolder holder = null;
            // A fresh row is inflated and gets a holder; a recycled row brings back the holder
            // stored in its tag when it was first inflated.
            if (view == null)
            {
                view = this.inflater.inflate(LayoutIds.deliveryItem, null);
                holder = new DeliveryViewHolder((TextView) view.findViewById(ViewIds.deliveryLabel), (ImageView) view.findViewById(ViewIds.deliveryIcon));
                view.setTag(holder);
            }
            else
            {
                holder = (DeliveryViewHolder) view.getTag();
            }

            DeliveryItem item = (DeliveryItem) getItem(i);
            holder.label.setText(item.label);
            holder.icon.setImageResource(item.iconRes);

            return view;
        }
    }

    /**
     * Once the card (bingo) challenge was shown four times (LoginSubscription counts it), its long explanation is left
     * out and the index numbers and the card image stay; the DSA layout has no such text.
     */
    public void setReduceBingoDescription(boolean reduce, boolean isDsa)
    {
        // Only hidden here: which texts an auth type shows is set by the constructor's visibility lists.
        View message = reduce && !isDsa ? host.contentView().findViewById(R.id.text_bingo_message) : null;
        // Null when no reduction is asked, on the DSA layout, or when the layout lacks the message
        // view.
        if (message != null)
        {
            message.setVisibility(View.GONE);
        }
    }

    /** The screen's first resume after a fresh start: the code field takes the focus with the soft keyboard. */
    public void onFirstResume()
    {
        BaseUIUtil.showSoftKeyboard(codeField);
    }

    /**
     * Decodes the stored bytes into a bitmap, scales it for screen density and shows it in the
     * host's challenge image view. Needs bingoChallenge to be non-null, and each caller checks
     * that first.
     */
    public final void showBingoChallenge()
    {
        Bitmap image = BitmapFactory.decodeByteArray(bingoChallenge, 0, bingoChallenge.length);

        image = BaseUIUtil.adjustBitmapForDensity(image);

        ImageView img = (ImageView) host.contentView().findViewById(host.imageChallengeViewId());

        img.setImageBitmap(image);
    }

    /**
     * An Enter key-down in either code field submits the code and returns true to consume the key;
     * any other key passes through. The second field gets this listener only in two-field mode.
     */
    public final View.OnKeyListener keyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent)
        {
            int viewId = view.getId();
            if (((viewId == host.editAuthCodeViewId())
                    || (viewId == host.editAuthCode2ViewId()))
                    && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER))
            {
                submitCode();
                return true;
            }
            return false;
        }
    };

    /**
     * For a DSA token whose challenge ADsaManager reports as verified, it only logs and leaves the
     * view as it is. Otherwise it shows the label and the challenge. For a six-character challenge
     * it also turns on the second field, which stays disabled until the first field holds
     * codeLength characters.
     */
    public final void showPlatinumChallenge()
    {
        BasePlatinumProcessor authProcessor = (BasePlatinumProcessor) host.authProcessor();
        boolean sdsa = ADsaManager.isDsaTokenType(authProcessor);
        if (sdsa && resolveDsaProcessor(authProcessor).challengeVerified())
        {
            LOG.log("AUTHENTICATION_SDSA m_platinumChallenge=" + platinumChallenge, true);
            return;
        }
        TextView tv = findTextView(host.textChallengeViewId());
        // The challenge is wrapped as left-to-right text before display.
        CharSequence bidi = BaseUIUtil.bidiWrapLatin(platinumChallenge);
        tv.setText(StringHelper.concat3(AndroidResources.getString(StringIds2.challengeLabel), ": ", bidi));

        if (isFullCode())
        {
            MessageUtils.logInfo("Auth 'Gold Card': challenge received - displaying 'Security Code' second field.");

            codeField2.setEms(5);
            codeField.setEms(5);
            codeField2.setVisibility(View.VISIBLE);
            codeField2.setEnabled(false);

            // With a DSA token, four characters in the first field enable the second; with any
            // other token, five are needed.
            codeLength = sdsa ? 4 : 5;
            //
            // Set watcher to realize UI behaviour - input type field
            // depends on code field's count of characters.
            //
            codeField.addTextChangedListener(codeWatcher);
            //
            // Initializes codeField2.enabled attribute, for case when challenge and code1
            // was already inserted before.
            //
            codeWatcher.onTextChanged(null, 0, 0, 0);

            // The second field gets the same done and Enter handling as the first.
            codeField2.setOnEditorActionListener(editorActionListener);

            codeField2.setOnKeyListener(keyListener);
        }
    }

    /**
     * Returns TRUE if the challenge, without spaces, is 6 characters long. In this case the
     * code is entered in two fields.
     */
    public final boolean isFullCode()
    {
        // sanitize is applied before the spaces are removed. For example, "AB CD EF" becomes
        // "ABCDEF", which has length 6, so the result is true; "ABCDE" gives false.
        return CoreUtils.sanitize(platinumChallenge).replaceAll(" ", "").length() == 6;
    }

    /**
     * Enables the second code field once the first one holds enough characters.
     */
    public final TextWatcher codeWatcher = new SimpleTextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Reads the first field directly, so the event arguments are ignored and the call with
            // nulls in showPlatinumChallenge works.
            String fullCode = codeField.getText().toString();
            int length = fullCode.length();
            boolean enabledBefore = codeField2.isEnabled();
            // Only ever enables the second field: once it is on, later edits to the first field,
            // even clearing it, leave it enabled. With codeLength 5, typing the fifth character
            // turns it on and moves the focus there once.
            if (!enabledBefore)
            {
                codeField2.setEnabled((CoreUtils.isNotEmpty(fullCode)) && (length >= codeLength));
                if (!codeField2.hasFocus() && (enabledBefore != codeField2.isEnabled()))
                {
                    codeField2.requestFocus();
                }
            }
        }
    };

    public final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        // Submits only on the done action, but returns true for every action, so the keyboard's
        // other actions are consumed too.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                submitCode();
            }
            //
            // to swallow keystroke
            return true;
        }
    };

    public void setChangeDeviceVisible(boolean value)
    {
        // The change-device button must be in the layout; the constructor already relies on it.
        changeDeviceView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void setChangeDevice(boolean changeDevice)
    {
        setChangeDeviceVisible(changeDevice);
    }

    /** The help / about button: shown for the code-entry types, not on the DSA login screen. */
    public void showAboutButton(boolean show, boolean isDsaLoginType)
    {
        if (helpView != null)
        {
            helpView.setVisibility(show && !isDsaLoginType ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether the screen was opened from the login screen (the constructor's active flag). */
    public boolean isFromLogin()
    {
        return active;
    }

    /**
     * The toolbar icon shows when either flag is set. The online and offline panels are exclusive.
     * The extra panel shows only when offline and only if its id was not in the constructor's gone
     * list; the extra flag itself does not affect that panel.
     */
    public void setModeVisibility(boolean online, boolean extra)
    {
        toolbarIcon.setVisibility(online || extra ? View.VISIBLE : View.GONE);

        if (onlineView != null)
        {
            onlineView.setVisibility(online ? View.VISIBLE : View.GONE);
        }

        if (offlineView != null)
        {
            offlineView.setVisibility(online ? View.GONE : View.VISIBLE);
        }

        if (extraView != null)
        {
            int id = extraView.getId();
            extraView.setVisibility(online || hiddenIds.contains(id) ? View.GONE : View.VISIBLE);
        }
    }

    public void updateCodeHint(boolean twoFieldsCode, boolean change)
    {
        // change wins over twoFieldsCode: with change true, the change hint is shown whatever
        // twoFieldsCode is.
        codeField.setHint(AndroidResources.getString(change ? StringIds2.codeHintChange : (twoFieldsCode ? StringIds2.codeHintTwoFields : StringIds2.codeHint)));
    }

    /**
     * Creates the dialog to choose how a new security code is delivered.
     */
    public final Dialog createSecurityCodeDialog()
    {
        BaseAuthProcessor processor = host.authProcessor();
        if (processor instanceof OneTimePasscodeProcessor)
        {
            AuthenticationMessageSWTK.SwtkTokenDescriptor context = ((OneTimePasscodeProcessor) processor).getContext();

            final Activity activity = host.activity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            View titleView = LayoutInflater.from(activity).inflate(LayoutIds.dialogCustomTitle, null);
            builder.setCustomTitle(titleView);
            builder.setCancelable(true);

            final TextView titleLabel = (TextView) titleView.findViewById(ViewIds.dialogTitle);
            final TextView titleTel = (TextView) titleView.findViewById(ViewIds.dialogSubtitle);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) titleTel.getLayoutParams();
            marginParams.setMargins(marginParams.leftMargin, AndroidResources.getDimensionPixels(DimenRes.dialogSubtitleMarginTop), marginParams.rightMargin, marginParams.bottomMargin);

            titleLabel.setText(StringIds2.newSecurityCode);
            titleTel.setText(context.getLabel());

            final DeliveryAdapter adapter = new DeliveryAdapter(activity, context);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The processor is checked again on each click, because the host may have
                    // moved to another processor since the dialog was built.
                    if (!(host.authProcessor() instanceof OneTimePasscodeProcessor))
                    {
                        MessageUtils.logError("AuthLogic.createRequestOtpNewSecurityCodeDialog: incorrect processor");
                        return;
                    }

                    // A negative which means a button rather than a list row; only rows lead to a
                    // processor call.
                    if (which >= 0)
                    {
                        OneTimePasscodeProcessor processor = (OneTimePasscodeProcessor) host.authProcessor();
                        // Chooses by the item's own type, since positions shift when a method is
                        // missing. A matched type returns before the toast, so the toast appears
                        // only after the unknown-type or non-row paths.
                        switch (((DeliveryAdapter.DeliveryItem) adapter.getItem(which)).type)
                        {
                            case 1:
                                processor.handleResponse();
                                return;
                            case 2:
                                processor.fail();
                                return;
                            case 4:
                                processor.begin();
                                return;
                            default:
                                MessageUtils.logError("AuthLogic.createRequestOtpNewSecurityCodeDialog: unknown delivery method is selected by user.");
                        }
                    }
                    else
                    {
                        MessageUtils.logError("AuthLogic.createRequestOtpNewSecurityCodeDialog: non delivery method selector button is clicked by user.");
                    }
                    Toast.makeText(activity, StringIds2.newSecurityCode, Toast.LENGTH_LONG).show();
                }
            });
            return builder.create();
        }

        MessageUtils.logError("AuthLogic:reqNewCode failed due wrong processor.");
        return null;
    }

    /**
     * Acts only for auth type 4 with a DSA-type processor whose challenge state resolves to
     * STANDALONE; every other case only logs. It builds a JSON object holding the challenge, the
     * token subtype, the verifier and a callback, and adds a change-device key when the processor
     * has more than one step. The JSON is then Base64-encoded and given to ADsaManager.startSdsa
     * with the host activity.
     */
    public void doOnePass()
    {
        LOG.log("doOnePass()");

        // Platinum token
        if (authType == 4)
        {
            BasePlatinumProcessor platinumProcessor = (BasePlatinumProcessor) host.authProcessor();
            if (ADsaManager.isDsaTokenType(platinumProcessor))
            {
                String verifier = platinumProcessor.getPlatinumKey();
                ADsaManager.DsaChallengeProcessor dsa =
                        ADsaManager.resolveChallengeProcessor(platinumProcessor.getPlatinumString(), verifier);
                LOG.log(" sdsaAvailable=" + dsa, true);
                if (dsa == ADsaManager.DsaChallengeProcessor.STANDALONE)
                {
                    int tokenSubType = platinumProcessor.getPlatinumInt();
                    List<AuthenticationMessageSWTK.SwtkTokenDescriptor> list = platinumProcessor.getSteps();
                    // Two or more steps set multiToken; a null, empty or one-element list does
                    // not.
                    boolean multiToken = !MessageUtils.isEmptyCollection(list) && list.size() > 1;

                    if (AuthenticationHandler.isDebug())
                    {
                        LOG.log(" verifier=" + verifier + " tokenSubType=" + tokenSubType + (multiToken ? (";tokens list=" + list) : ""), true);
                    }
                    MessageUtils.logWithFlag("LorvaVia is not activated", true);
                    StringBuilder builder = new StringBuilder();
                    builder.append("{");
                    // The strings are concatenated as they stand into the shape
                    // {"challenge":"…","tokenSubtype":n,"verifier":"…", and the callback and
                    // optional chgdev keys follow.
                    builder.append(("\"challenge\":\"" + platinumChallenge + "\"") + ",\"tokenSubtype\":" + tokenSubType + ",\"verifier\":\"" + verifier + "\"");
                    builder.append(",\"callback\":\"httws://DSA/\"");
                    if (multiToken)
                    {
                        builder.append(",\"chgdev\": \"enabled\"");
                    }
                    builder.append("}");
                    // The full JSON and its Base64 form are logged only in debug builds of the
                    // auth handler.
                    String base64str = ADsaManager.encodeBase64(builder.toString());
                    if (AuthenticationHandler.isDebug())
                    {
                        LOG.log(" json=" + builder + "  base64str=" + base64str, true);
                    }
                    ADsaManager.startSdsa(host.activity(), base64str);
                }
            }
        }
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Casts whatever view has that id, so the id must name a TextView or be absent, which gives
     * null.
     */
    public TextView findTextView(int viewId)
    {
        final View contentView = host.contentView();
        return (TextView) contentView.findViewById(viewId);
    }

    /**
     * Pulls the current challenge from the host's processor for types 1 and 4. Other types, a null
     * processor and a processor of the wrong class all return early. An unchanged challenge
     * returns before the redraw, so a code being typed survives. The code fields are cleared only
     * when a previous challenge is replaced; the first challenge keeps whatever has been typed.
     */
    public void initChallenge()
    {
        BaseAuthProcessor authProcessor = host.authProcessor();

        if (authProcessor == null)
        {
            LOG.log(".initChallenge(): authProcessor is null");
            return;
        }

        boolean clear = true;
        switch (authType)
        {
            // Bingo
            case 1:
            {
                if (!(authProcessor instanceof BaseBingoProcessor))
                {
                    LOG.err(".initChallenge(), AUTHENTICATION_BINGO, can not cast authProcessor  with type " + authProcessor.getProcessorName());
                    return;
                }
                BaseBingoProcessor bp = (BaseBingoProcessor) authProcessor;
                byte[] challenge = bp.getBingoData();

                // Arrays.equals compares content, so a fresh array holding the same bytes counts
                // as the same challenge.
                if ((bingoChallenge != null) && Arrays.equals(bingoChallenge, challenge))
                {
                    return;
                }

                if (bingoChallenge == null)
                {
                    clear = false;
                }

                bingoChallenge = challenge;

                showBingoChallenge();

                break;
            }
            // Platinum
            case 4:
            {
                if (!(authProcessor instanceof BasePlatinumProcessor))
                {
                    LOG.err(".initChallenge(), AUTHENTICATION_PLATINUM, can not cast authProcessor  with type " + authProcessor.getProcessorName());
                    return;
                }
                BasePlatinumProcessor pp = (BasePlatinumProcessor) authProcessor;
                String challenge = pp.getPlatinumString();

                if (!CoreUtils.isEmpty(platinumChallenge) && CoreUtils.stringsEqual(platinumChallenge, challenge))
                {
                    return;
                }

                // For example, an old value of null with a new "AB12" clears nothing, while an old
                // "AB12" with a new "CD34" empties both fields after the new challenge is shown.
                clear = CoreUtils.isNotEmpty(platinumChallenge);
                platinumChallenge = challenge;

                showPlatinumChallenge();

                break;
            }
            default:
            {
                return;
            }
        }

        if (clear)
        {
            // Runs after the new challenge is shown, so in two-field mode the watcher sees the
            // empty first field, but the second field stays enabled.
            codeField.setText("");
            codeField2.setText("");
        }
    }

    public final void hideKeyboard()
    {
        BaseUIUtil.hideKeyboardFromBinder(host.contentView().getContext(), codeField.getWindowToken());
    }

    /**
     * The keyboard is closed and the auth timeout reset before the host handles the click.
     */
    public void handleB2fClick()
    {
        hideKeyboard();
        Control.getInstance().getConnection().getAuthMonitor().resetTimeout();
        host.onB2fRoClick();
    }

    /**
     * Maps ids 85 and 88 to help message dialogs and 143 to the delivery-method dialog. Any other
     * id, and 143 without an OTP processor, gives null.
     */
    public Dialog createDialog(int id)
    {
        if (id == 85)
        {
            return BaseUIUtil.createMessageDialogById(host.activity(), StringIds2.tradeAuthHelp, null);
        }
        else if (id == 88)
        {
            return BaseUIUtil.createMessageDialogById(host.activity(), StringIds2.authHelp, null);
        }
        else if (id == 143)
        {
            return createSecurityCodeDialog();
        }
        return null;
    }

    public void saveInstanceState(Bundle bundle)
    {
        saveState(bundle);
    }

    public void onSubmit()
    {
        submitCode();
    }

    public View findView(int viewId)
    {
        return host.contentView().findViewById(viewId);
    }

    public void saveState(Bundle bundle)
    {
        // The keys match the ones the constructor reads back. A null value is stored as null and
        // restores as null, so nothing is redrawn for it.
        bundle.putByteArray("bingoChallenge", bingoChallenge);
        bundle.putString("platinumChallenge", platinumChallenge);
    }

    /**
     * Trims the first field, and in two-field mode appends the trimmed second field: "12345" and
     * "678" give "12345678". An empty code is still handed to the host, since there is no length
     * check here.
     */
    public void submitCode()
    {
        String code = codeField.getText().toString().trim();
        // User activity restarts the auth timeout count (the connection's monitor) before the host gets the code.
        Control.getInstance().getConnection().getAuthMonitor().resetTimeout();
        hideKeyboard();
        if (isFullCode())
        {
            String fkc = codeField2.getText().toString().trim();
            code = code + fkc;
        }

        host.onAuthCodeSubmit(code);
    }

    /**
     * Does nothing when the layout has no instruction view; otherwise the ads container and
     * dismiss button must exist. Dismissing hides the ads, sets the intent's show.dsa.ads extra to
     * false and turns ads off through ADsaManager.
     */
    public void showDsaAds(Intent intent)
    {
        if (instructionView == null)
        {
            return;
        }
        adsDismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                adsContainer.setVisibility(View.GONE);
                intent.putExtra("show.dsa.ads", false);
                ADsaManager.disableDsaAds();
            }
        });
        adsContainer.setVisibility(View.VISIBLE);
        String msg = AndroidResources.getStringWithArgs(StringIds2.dsaInstruction, "${keyApp}");
        instructionView.setText(msg);
    }
}
