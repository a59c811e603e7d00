/*
 * Builds and drives a push-notification settings screen. It has a master switch that reflects
 * notification permission, GCM availability and the stored user preference, plus one row per
 * configured alert type, each with a toggle and optional range sliders. restoreState builds rows
 * from FyiConfigurationData. applyDataToViews copies that data into the widgets, and saveState
 * scrapes the widgets back into the same objects, so the data given to restoreState is state
 * shared by all three and must be set first. Slider drags pass from RangeSeekBarHolder to the row,
 * which turns itself on, and then to the adapter, which marks the data changed and updates the
 * overlay tooltip.
 */
package app.shared.fyi;

import app.config.AppServices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import fyi.config.FyiSettingConf;
import fyi.config.FYIPropertyBounds;
import fyi.config.FYIPropertyType;

import feature.fyi.lib.model.InternedIdentifier;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gcm.GcmRegistration;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import app.shared.fyi.FyiSettingsSubscriptionLogic.FyiConfigurationData;
import app.shared.fyi.FyiSettingsSubscriptionLogic.FyiPropertyData;
import app.shared.fyi.FyiSettingsSubscriptionLogic.FyiSectionData;
import sab.gt.shared.gcm.GcmAvailability;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.component.RangeSeekBar;
import app.shared.ui.component.RangeSeekBarFloat;
import app.shared.util.BaseUIUtil;
import app.shared.util.PermissionsManager;
import app.shared.util.ScrollPositionHelper;

import app.compat.AndroidResources;

import control.AllowedFeatures;

import ssoserver.SsoAction;

import sso.AssoAuthenticator;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;

public class FyiSettingsAdapter {
    /**
     * Receives a slider change together with the selected thumb's value, already formatted with
     * the property's decimals.
     */
    public interface ValueChangeListener {
        void onValueChanged(RangeSeekBar seekBar, String value);
    }

    public final long DELAY_TO_SCROLL = 500L;

    public final FyiFragmentCallbacks host;
    public final ScrollPositionHelper stateHolder;

    public final View rowContainer;
    public final TextView unavailableText;
    public final TextView statusText;
    public final SwitchCompat masterSwitch;
    public final FyiSettingsOverlay overlay;
    public final View settingsLink;
    public final ActivityResultLauncher<Intent> notificationSettingsLauncher;
    /**
     * Rebuilt on every restoreState call, in the order of the configuration list; scrollToSetting
     * and setSettingChecked act on the first row whose type code matches.
     */
    public final List<FyiSettingRow> settingRows = new ArrayList<>();
    /**
     * Type codes whose row toggle is enabled only while the master switch is enabled;
     * applyDataToView checks this list.
     */
    public final List<String> disclaimerCodes = Collections.singletonList("TP");
    /**
     * Set by restoreState and may be null, so saveSettings checks it before flagging the push
     * change.
     */
    public FyiConfigurationData data;

    public final View.OnClickListener switchClickListener = v -> this.onSwitchClick(v);

    /**
     * When the master switch is enabled, clicking its row flips and saves it. When the switch is
     * disabled and notification permission is missing, the click opens the system notification
     * settings for this package instead. The launcher's callback re-runs refreshAvailability, so
     * returning from that screen updates the switch.
     */
    public final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (masterSwitch.isEnabled()) {
                masterSwitch.setChecked(!masterSwitch.isChecked());
                saveSettings();
            } else {
                Activity activity = host.activity();
                if (activity == null) {
                    throw new IllegalStateException("Activity is required");
                }
                if (!PermissionsManager.hasNotificationPermission(activity)) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    notificationSettingsLauncher.launch(intent);
                }
            }
        }
    };

    /**
     * Same as the three-argument constructor with an introLayout of 0, which skips the intro stub.
     */
    public FyiSettingsAdapter(FyiFragmentCallbacks host, @LayoutRes int rowLayout) {
        this(host, rowLayout, 0);
    }

    /**
     * Inflates the optional intro layout and the given row layout into their stubs before looking
     * up the master switch, texts and overlay, so those lookups run against the inflated
     * hierarchy. requireViewById throws when a view is absent, whereas settingsLink is found with
     * findViewById and may be null.
     */
    public FyiSettingsAdapter(FyiFragmentCallbacks host, @LayoutRes int rowLayout, @LayoutRes int introLayout) {
        this.host = host;

        View subRootView = host.requireViewById(ViewIds.fyiSettingsRoot);
        this.stateHolder = new ScrollPositionHelper(subRootView);

        if (introLayout != 0) {
            ViewStub stub = host.requireViewById(ViewIds.introStub);
            stub.setLayoutResource(introLayout);
            stub.inflate();
        }

        ViewStub stub = host.requireViewById(ViewIds.contentStub);
        stub.setLayoutResource(rowLayout);
        stub.inflate();

        this.rowContainer = host.requireViewById(ViewIds.masterSwitchRow);
        this.unavailableText = subRootView.requireViewById(ViewIds.unavailableText);
        this.statusText = subRootView.requireViewById(ViewIds.statusText);
        this.masterSwitch = (SwitchCompat) host.requireViewById(ViewIds.masterSwitch);
        this.overlay = (FyiSettingsOverlay) host.requireViewById(ViewIds.settingsOverlay);

        this.settingsLink = host.findViewById(ViewIds.settingsLink);

        // The callback ignores the result code and only re-reads availability, so the switch
        // reflects whatever permission the user left set.
        this.notificationSettingsLauncher = host.registerForActivityResult(
                (ActivityResultCallback<ActivityResult>) result -> this.onNotificationResult(result));
    }

    /**
     * Rebuilds the whole list from data. It clears old row views and rows, rebinds the link,
     * refreshes the master switch, then creates one FyiSettingRow per configuration entry. A null
     * data leaves the list empty but still refreshes the switch. Rows are not filled from the data
     * here; applyDataToViews does that.
     */
    public void restoreState(FyiConfigurationData data, @Nullable Bundle savedInstanceState) {
        MessageUtils.logInfo("FyiSettingsAdapter.restore() data=" + data);
        this.data = data;
        ViewGroup container = host.requireViewById(ViewIds.settingsContainer);
        container.removeAllViews();
        settingRows.clear();
        bindSettingsLink();
        refreshAvailability();
        if (data != null) {
            // One listener shared by all rows; each drag marks this data as changed and passes the
            // formatted value to the overlay tooltip.
            ValueChangeListener listener = (seekBar, value) -> this.onRangeChanged(data, seekBar, value);

            for (FyiSettingConf fyiConfig : (List<FyiSettingConf>) data.getList()) {
                MessageUtils.logInfo(" next fyiConfig: " + describeConfig(fyiConfig));
                // This inner loop only logs each property type and its encoded bounds; it creates
                // no views.
                for (Map.Entry<FYIPropertyType, FYIPropertyBounds> entry : fyiConfig.getProperties().entrySet()) {
                    FYIPropertyType key = entry.getKey();
                    FYIPropertyBounds value = entry.getValue();
                    MessageUtils.logInfo("  key: " + describePropertyType(key) + ";  value=" + describeBounds(value));
                }

                // Section state is looked up by the configuration's type code and must be
                // non-null, since its name is read on the next line.
                FyiSectionData setting = data.getSection(fyiConfig.getType().getCode());
                // On CN builds, sections with a non-empty name get no row; on other builds every
                // configuration gets a row.
                if (!AllowedFeatures.isCnBuild() || CoreUtils.isEmpty(setting.getName())) {
                    FyiSettingRow settingRow = createRow(fyiConfig, data, setting, container, listener, host);
                    settingRows.add(settingRow);
                }
            }
        }
        // Posted so the saved scroll viewport is applied after the newly added rows are laid out;
        // a null bundle is passed through as is.
        container.post(() -> this.restoreStateBundle(savedInstanceState));
    }

    /**
     * Writes each row's toggle and slider values back into the shared data before saving the
     * viewport, so the data matches the screen when state is saved.
     */
    public void saveState(Bundle outState) {
        for (FyiSettingRow row : settingRows) {
            row.scrapeDataFromView();
        }
        stateHolder.saveViewportToBundle(outState);
    }

    /**
     * Scrolls to the first row whose type code equals the code the host asks for; a blank code or
     * no matching row does nothing.
     */
    public void scrollToSetting() {
        String settingCode = host.settingCodeForScroll();
        if (CoreUtils.isNotBlank(settingCode)) {
            settingRows.stream().filter(r -> isScrollTarget(settingCode, r)).findFirst().ifPresent(row -> scrollToRow(row));
        }
    }

    /**
     * Sets the switch of the row whose type code matches {@code settingCode}.
     */
    public void setSettingChecked(String settingCode, boolean on) {
        settingRows.stream().filter(r -> isCodeMatch(settingCode, r)).findFirst().ifPresent(row -> applyChecked(on, row));
    }

    /**
     * The link is optional; when present, tapping it starts the main activity class supplied by
     * AppServices.
     */
    public final void bindSettingsLink() {
        View settingsLink = this.settingsLink;
        if (settingsLink != null) {
            settingsLink.setOnClickListener(v -> openSettings(v));
        }
    }

    /**
     * Reads the current availability that GcmRegistration holds.
     */
    public void refreshAvailability() {
        updateAvailability(GcmRegistration.availability);
    }

    /**
     * The service counts as present only when notification permission is granted and GCM reports
     * available. For example, with permission granted but GCM unavailable, the switch is unchecked
     * and disabled, unavailableText shows, and statusText shows the GCM reason. With permission
     * missing but GCM ready, statusText shows the notificationsAvailable string instead.
     */
    public void updateAvailability(GcmAvailability availability) {
        Activity activity = host.activity();
        if (activity == null) {
            throw new IllegalStateException("Activity is required");
        }

        boolean gcmReady = availability.available();
        boolean inAppEnabled = PermissionsManager.hasNotificationPermission(activity);
        boolean hasService = inAppEnabled && gcmReady;

        if (hasService) {
            // use the stored user preference
            PersistentSettingsApi storage = UserPersistentStorage.getInstance();
            // A missing storage instance is treated as notifications disabled.
            boolean enabled = storage != null && storage.isPushNotificationsEnabled();
            masterSwitch.setChecked(enabled);
        } else {
            // notifications cannot be delivered, so show the switch as off
            masterSwitch.setChecked(false);
        }
        masterSwitch.setEnabled(hasService);
        // setOnClickListener replaces any earlier listener, so repeated refreshes do not stack
        // handlers.
        masterSwitch.setOnClickListener(this.switchClickListener);
        rowContainer.setOnClickListener(this.rowClickListener);

        BaseUIUtil.setVisibleOrGone(unavailableText, !hasService);
        // This condition equals !hasService, so statusText and unavailableText are shown and
        // hidden together.
        BaseUIUtil.setVisibleOrGone(statusText, !inAppEnabled || !gcmReady);

        String msg = gcmReady ? AndroidResources.getString(StringIds2.notificationsAvailable) : availability.reason();
        statusText.setText(msg);
    }

    /**
     * Pushes the current data into every row's toggle and sliders. It has effect only after
     * restoreState has built the rows.
     */
    public void applyDataToViews() {
        for (FyiSettingRow settingRow : settingRows) {
            settingRow.applyDataToView();
        }
    }

    /**
     * Row factory that a subclass can override to supply its own row type. The row receives
     * this.host as its disclaimer listener.
     */
    public FyiSettingRow createRow(
            FyiSettingConf fyiConfig,
            FyiConfigurationData data,
            FyiSectionData setting,
            ViewGroup container,
            ValueChangeListener listener,
            FyiFragmentCallbacks host) {
        return new FyiSettingRow(fyiConfig, data, setting, container, listener, this.host);
    }

    /**
     * A switch click has already toggled the switch, so only saving is needed.
     */
    private void onSwitchClick(View view) {
        this.saveSettings();
    }

    private void onNotificationResult(ActivityResult result) {
        refreshAvailability();
    }

    /**
     * Any slider movement flags the configuration as changed and shows the formatted value in the
     * overlay tooltip next to the seek bar.
     */
    private void onRangeChanged(FyiConfigurationData data, RangeSeekBar seekBar, String value) {
        data.markChanged();
        overlay.updateTooltip(seekBar, value);
    }

    /**
     * Stores the master switch state in user storage when storage exists, and flags the push
     * setting as changed on the current data, if any.
     */
    public final void saveSettings() {
        PersistentSettingsApi storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            storage.setPushNotificationsEnabled(masterSwitch.isChecked());
        }
        FyiConfigurationData data = this.data;
        if (data != null) {
            data.markPushChanged();
        }
    }

    private void restoreStateBundle(Bundle bundle) {
        stateHolder.restoreViewport(bundle);
    }

    /**
     * Scrolls the host to the row's Y offset within its parent, truncated to an int.
     */
    private void scrollToView(View view) {
        host.scrollTo((int) view.getY());
    }

    /**
     * The scroll is posted so it runs after pending layout gives the row its position; the
     * highlight runs 500 ms later.
     */
    public final void scrollToRow(FyiSettingRow row) {
        View rootView = row.rowView;
        rootView.post(() -> this.scrollToView(rootView));
        // flash the pressed state to highlight the target
        rootView.postDelayed(() -> flashPressed(rootView), 500L);
    }

    /**
     * One alert type's row, with a toggle, title, description, summary and a PropertyRow for each
     * ranged property. The toggle and setting.isOn are synced only through applyDataToView and
     * scrapeDataFromView, so a toggle flip reaches the data only on the next scrape.
     */
    public class FyiSettingRow {
        public final FyiConfigurationData data;
        public final FyiSectionData setting;
        public final FyiDisclaimerFragment.DisclaimerListener disclaimerInfo;

        public final FyiSettingConf config;
        public final SwitchCompat toggle;
        public final TextView summaryText;
        public final List<PropertyRow> propertyRows = new ArrayList<>();

        public final View rowView;

        public FyiSettingRow(
                FyiSettingConf fyiConfig,
                FyiConfigurationData data,
                FyiSectionData setting,
                ViewGroup container,
                ValueChangeListener listener,
                FyiDisclaimerFragment.DisclaimerListener disclaimerInfo) {
            this.config = fyiConfig;
            this.setting = setting;
            this.data = data;
            this.disclaimerInfo = disclaimerInfo;
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Inflated without a parent and then added, so the inflater does not apply the layout_
            // attributes of the row's root.
            View rootView = inflater.inflate(this.getLayoutResId(), null);
            container.addView(rootView);
            this.rowView = rootView.requireViewById(ViewIds.settingRow);
            // Sections that cannot be disabled get no row click handler.
            if (setting.isEnabled()) {
                rowView.setOnClickListener(v -> this.onRowClick(v));
            }
            this.toggle = rootView.requireViewById(ViewIds.settingSwitch);
            // A non-blank section name makes the switch non-clickable with no listener, so only
            // the row click responds, and it starts the SSO login.
            this.toggle.setOnClickListener(CoreUtils.isNotBlank(setting.getName()) ? null : v -> this.onRowSwitchClick(v));
            toggle.setClickable(!CoreUtils.isNotBlank(setting.getName()));

            InternedIdentifier type = fyiConfig.getType();
            TextView labelView = rootView.requireViewById(ViewIds.settingTitle);
            labelView.setText(type.getName());
            TextView descrView = rootView.requireViewById(ViewIds.settingDescription);
            descrView.setText(type.getLabel());
            ViewGroup properties = rootView.requireViewById(ViewIds.settingsContainer);
            properties.removeAllViews();

            // dragging a range turns this setting on before the change is forwarded
            ValueChangeListener rangedListener = (seekBar, value) -> this.onRangeDragged(listener, seekBar, value);
            summaryText = rootView.requireViewById(ViewIds.settingSummary);
            // Property types come from the configuration; their values come from the section state
            // keyed by type code.
            for (FYIPropertyType field : fyiConfig.getProperties().keySet()) {
                FyiPropertyData state = setting.getProperty(field.getCode());
                // only properties with a real range get a slider
                if (hasRange(state)) {
                    propertyRows.add(new PropertyRow(field, state, properties, rangedListener));
                }
            }
        }

        /**
         * Row clicks pass false and switch clicks pass true; the flag tells later steps whether
         * the switch has already toggled itself.
         */
        private void onRowClick(View view) {
            this.onRowAction(view.getContext(), false);
        }

        private void onRowSwitchClick(View view) {
            this.onRowAction(view.getContext(), true);
        }

        private void onRangeDragged(ValueChangeListener listener, RangeSeekBar seekBar, String value) {
            toggle.setChecked(true);
            setting.setOn(true);
            listener.onValueChanged(seekBar, value);
        }

        /**
         * A non-blank section name opens an SSO login for that name instead of toggling. The type
         * code "TP" may show a disclaimer first, and every other type just toggles.
         */
        public final void onRowAction(Context context, boolean onSwitch) {
            if (CoreUtils.isNotBlank(setting.getName())) {
                SsoAction action = buildLoginRequest(setting.getName());
                AssoAuthenticator.openSsoBrowser(context, action);
            } else {
                if (CoreUtils.stringsEqual(config.getType().getCode(), "TP")) {
                    showDisclaimerOrToggle(context, onSwitch);
                } else {
                    setCheckedAndNotify(onSwitch);
                }
            }
        }

        /**
         * Determines if the click needs to show the trade push disclaimer.
         *
         * @param checked true when the switch itself was clicked, false when the row was clicked.
         */
        public final void showDisclaimerOrToggle(Context context, boolean checked) {
            // Intercepts only when the action would turn the row on: a switch click that left the
            // switch checked, or a row click on an unchecked switch. Turning a row off always goes
            // straight to setCheckedAndNotify.
            boolean interceptNeeded = (checked && toggle.isChecked()) ||
                    (!checked && !toggle.isChecked());
            if (interceptNeeded) {
                FyiDisclaimerFragment.showTradePushDisclaimer((FragmentActivity) context, null, disclaimerInfo);
            } else {
                setCheckedAndNotify(checked);
            }
        }

        /**
         * Marks the data changed. For row clicks (checked is false) it flips the switch, because
         * only a switch click has already flipped it. The parameter carries the click source, not
         * the new state.
         */
        public final void setCheckedAndNotify(boolean checked) {
            this.data.markChanged();
            if (!checked) {
                toggle.setChecked(!toggle.isChecked());
            }
        }

        public int getLayoutResId() {
            return LayoutIds.fyiSettingRow;
        }

        /**
         * Used by setSettingChecked. It marks the data changed and sets the switch, but leaves
         * setting.isOn alone until the next scrape.
         */
        public void setOn(boolean on) {
            this.data.markChanged();
            toggle.setChecked(on);
        }

        /**
         * For example, a "TP" row whose section is enabled has its toggle and row disabled while
         * the master switch is disabled. A row whose section is not enabled shows checked and
         * disabled, whatever isOn holds.
         */
        public void applyDataToView() {
            boolean isOn = this.setting.isOn();
            boolean canDisable = this.setting.isEnabled();
            // rows listed in disclaimerCodes also depend on the master switch
            boolean disclaimer = disclaimerCodes.contains(this.config.getType().getCode());
            boolean toggleEnabled = !disclaimer ? canDisable : (canDisable && masterSwitch.isEnabled());

            // a row that cannot be disabled is always shown as checked
            boolean checked = !canDisable || isOn;

            MessageUtils.logInfo("BaseFyiSettingAdapter.applyDataToView(" + this.config.getType().getName() + ") isOn=" + isOn + ", canDisable=" +
                    canDisable);
            toggle.setChecked(checked);
            toggle.setEnabled(toggleEnabled);
            rowView.setEnabled(toggleEnabled);
            // The summary shows only for trade push sections.
            BaseUIUtil.setVisibleOrGone(summaryText, this.setting.isTradePushSetting());

            for (PropertyRow seekbar : propertyRows) {
                seekbar.applyToView();
            }
        }

        /**
         * Copies the toggle state into setting.isOn and each slider's selected range into its
         * property data; saveState calls this for every row.
         */
        public void scrapeDataFromView() {
            boolean isOn = this.toggle.isChecked();
            MessageUtils.logInfo("BaseFyiSettingAdapter.scrapeDataFromView(" + this.config.getType().getName() + ") isOn=" + isOn);
            setting.setOn(isOn);
            for (PropertyRow seekbar : this.propertyRows) {
                seekbar.scrapeFromView();
            }
        }

        /**
         * A null state or equal bounds means no slider. The float comparison is exact, so bounds 5
         * and 5 give no slider while 5 and 5.5 do.
         */
        public static boolean hasRange(FyiPropertyData state) {
            return state != null && state.getMaxBound() != state.getMinBound();
        }
    }

    /**
     * Slider for one numeric property. It reads bounds, step and decimals from the property data
     * once, at construction, and keeps the bounds as minValue and maxValue for later clamping.
     */
    public static class PropertyRow {
        public final FYIPropertyType property;
        public final FyiPropertyData propertyState;
        public final RangeSeekBarHolder rangeHolder;
        public final float minValue;
        public final float maxValue;

        public PropertyRow(FYIPropertyType property, FyiPropertyData propertyState, ViewGroup container, ValueChangeListener listener) {
            this.property = property;
            this.propertyState = propertyState;

            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View rootView = inflater.inflate(LayoutIds.fyiPropertyRow, null);
            container.addView(rootView);

            float min = propertyState.getMinBound();
            float max = propertyState.getMaxBound();
            float stepping = propertyState.getStep();
            int fractionDigits = propertyState.getDecimals();
            float activeMin = propertyState.getCurrentMin();
            float activeMax = propertyState.getCurrentMax();

            MessageUtils.logInfo(" BaseFyiPropertyAdapter<" + property.getCode() + "> min=" + min
                    + "; max=" + max + "; step=" + stepping + "; fractionDigits=" + fractionDigits);
            MessageUtils.logInfo("     activeMin=" + activeMin + "; activeMax=" + activeMax);

            minValue = min;
            maxValue = max;
            rangeHolder = new RangeSeekBarHolder(rootView, listener);
            // The range and fraction digits are set before the labels are first written, so the
            // labels use the property's decimals.
            rangeHolder.configure(minValue, maxValue, stepping, fractionDigits);
            rangeHolder.updateLabels();

            String name = property.getName();
            TextView nameText = rootView.findViewById(ViewIds.propertyName);
            nameText.setText(name);
        }

        /**
         * Moves the thumbs to the stored active range, clamped to the bounds captured at
         * construction. Example: with bounds 0 to 10 and a stored range of -2 to 15, the thumbs
         * are set to 0 and 10 and both corrections are logged as errors.
         */
        public void applyToView() {
            float activeMin = propertyState.getCurrentMin();
            float activeMax = propertyState.getCurrentMax();
            float min = propertyState.getMinBound();
            float max = propertyState.getMaxBound();
            float stepping = propertyState.getStep();
            int fractionDigits = propertyState.getDecimals();
            MessageUtils.logInfo(" BaseFyiPropertyAdapter.applyDataToView(" + this.property.getCode() + " min=" + min
                    + "; max=" + max + "; step=" + stepping + "; fractionDigits=" + fractionDigits);
            MessageUtils.logInfo("     activeMin=" + activeMin + "; activeMax=" + activeMax);
            // keep the active values inside the bounds
            if (activeMin < minValue) {
                MessageUtils.logError("   activeMin fixed from " + activeMin + " to " + minValue);
                activeMin = minValue;
            }
            if (activeMax > maxValue) {
                MessageUtils.logError("  activeMax fixed from " + activeMax + " to " + maxValue);
                activeMax = maxValue;
            }

            rangeHolder.setMinValue(activeMin);
            rangeHolder.setMaxValue(activeMax);
            rangeHolder.updateLabels();
        }

        /**
         * Reads the selected thumbs back into the property's current min and max.
         */
        public void scrapeFromView() {
            float from = this.rangeHolder.getMinValue();
            float to = this.rangeHolder.getMaxValue();

            MessageUtils.logInfo(" BaseFyiPropertyAdapter.scrapeDataFromView(" + this.property.getCode() + ") from=" + from + "; to=" + to);
            this.propertyState.setCurrentMin(from);
            this.propertyState.setCurrentMax(to);
        }
    }

    /**
     * Wraps a float range seek bar with min and max labels, a number formatter for
     * NumberUtils.locale, and two theme colors that mark which thumb is being dragged.
     */
    public static class RangeSeekBarHolder {
        public final RangeSeekBarFloat seekBar;
        public final TextView minText;
        public final TextView maxText;
        public final int activeColor;
        public final int inactiveColor;
        public final NumberFormat formatter;

        public RangeSeekBarHolder(View rootView, ValueChangeListener listener) {
            this.formatter = NumberFormat.getInstance(NumberUtils.locale);
            this.seekBar = rootView.findViewById(ViewIds.rangeSeekBar);
            minText = rootView.findViewById(ViewIds.minValueText);
            maxText = rootView.findViewById(ViewIds.maxValueText);
            activeColor = BaseUIUtil.getViewThemeColor(this.maxText, ColorIds.activeTextColor);
            inactiveColor = BaseUIUtil.getViewThemeColor(this.maxText, ColorIds.inactiveTextColor);
            seekBar.notifyWhileDragging(true);

            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                @Override
                public void onValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
                    onThumbChanged(bar, (Float) minValue, (Float) maxValue);
                }

                public void onThumbChanged(RangeSeekBar bar, Float minValue, Float maxValue) {
                    updateLabels();
                    // A non-null thumb flag picks the label to highlight, inverted in RTL. True
                    // highlights minText in LTR and maxText in RTL, and false does the reverse. A
                    // null flag resets both labels to the inactive color.
                    Boolean hitMin = bar.getSelectedThumb();
                    boolean isRtl = bar.isInRtl();
                    if (hitMin != null) {
                        boolean isMin = (hitMin && !isRtl) ||
                                (!hitMin && isRtl);
                        TextView target = isMin ? minText : maxText;
                        target.setTextColor(activeColor);
                    } else {
                        resetLabel(minText);
                        resetLabel(maxText);
                    }
                    // The selected thumb's value is formatted and passed on; for slider rows the
                    // listener is FyiSettingRow.onRangeDragged.
                    Float selected = (Float) bar.getSelectedThumbValue();
                    String output = format(selected);
                    listener.onValueChanged(bar, output);
                }

                private void resetLabel(TextView label) {
                    label.setBackgroundDrawable(null);
                    label.setTextColor(inactiveColor);
                }
            });
        }

        /**
         * Minimum and maximum fraction digits are both set to fractionDigits, so with 2 the value
         * 1.5 formats as 1.50 in an English locale and 1.234 as 1.23.
         */
        public void configure(float min, float max, float step, int fractionDigits) {
            this.seekBar.setMinMax(min, max, step);
            this.formatter.setMinimumFractionDigits(fractionDigits);
            this.formatter.setMaximumFractionDigits(fractionDigits);
        }

        /**
         * Both labels show the seek bar's selected values. format returns null for a null value,
         * which leaves the label empty.
         */
        public void updateLabels() {
            Float min = this.seekBar.getSelectedMinValue();
            minText.setText(format(min));

            Float max = this.seekBar.getSelectedMaxValue();
            maxText.setText(format(max));
        }

        public final String format(Float value) {
            return value == null ? null : this.formatter.format(value);
        }


        public float getMinValue() {
            return this.seekBar.getSelectedMinValue();
        }

        public float getMaxValue() {
            return this.seekBar.getSelectedMaxValue();
        }

        public void setMinValue(float value) {
            this.seekBar.setSelectedMinValue(value);
        }

        public void setMaxValue(float value) {
            this.seekBar.setSelectedMaxValue(value);
        }
    }

    /**
     * Builds bracketed descriptions used only in the restoreState log lines.
     */
    public static String describeConfig(FyiSettingConf config) {
        return "FYIConfiguration[" + "enabled=" + config.isEnabled() + ", type=" + describeType(config.getType()) + "]";
    }

    public static String describeBounds(FYIPropertyBounds value) {
        return "FYIPropertyBounds[" + "encode=" + value.getEncoded() + "]";
    }

    public static String describePropertyType(FYIPropertyType value) {
        return "FYIPropertyType[" + "name=" + value.getName() + ", code=" + value.getCode() + "]";
    }

    public static String describeType(InternedIdentifier type) {
        return "FYIType[" + "name=" + type.getName() + ", code=" + type.getCode() + "]";
    }

    /**
     * Splits the name at the first '|' into a page and an optional comma list of service IDs.
     * Example: "home|a,b" gives page "home" with serviceID1=a and serviceID2=b, while "home" gives
     * null params. The SSO action always uses "AM.LOGIN".
     */
    public static SsoAction buildLoginRequest(String configName) {
        String[] nameData = configName.split("\\|", 2);
        String page = nameData[0];
        Map<String, String> params = parseServiceIds(nameData);

        return new SsoAction(page, "AM.LOGIN", true, params);
    }

    @Nullable
    public static Map<String, String> parseServiceIds(String[] nameData) {
        Map<String, String> params = null;
        // An empty part after '|' splits into one empty string, so "home|" yields serviceID1 set
        // to the empty string.
        String[] sids = nameData.length > 1 ? nameData[1].split(",") : null;
        if (sids != null && sids.length > 0) {
            params = new HashMap<>();
            int paramNo = 1;
            for (String sid : sids) {
                params.put("serviceID" + paramNo, sid);
                paramNo++;
            }
        }
        return params;
    }

    /**
     * Both matchers compare the row's type code with the requested code through
     * CoreUtils.stringsEqual.
     */
    private static boolean isCodeMatch(String settingCode, FyiSettingRow row) {
        return CoreUtils.stringsEqual(row.config.getType().getCode(), settingCode);
    }

    private static boolean isScrollTarget(String settingCode, FyiSettingRow row) {
        return CoreUtils.stringsEqual(row.config.getType().getCode(), settingCode);
    }

    private static void applyChecked(boolean checked, FyiSettingRow row) {
        row.setOn(checked);
    }

    /**
     * Uses the clicked view's context to start the activity.
     */
    private static void openSettings(View view) {
        Context context = view.getContext();
        context.startActivity(new Intent(context, AppServices.instance().mainActivityClass()));
    }

    private static void flashPressed(View row) {
        row.setPressed(true);
        row.setPressed(false);
    }
}
