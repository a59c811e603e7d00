/*
 * Builds and drives the conditions part of an alert editor: four toggleable sections (custom
 * contract rows, profit or loss target with a time zone, a percentage range, trade push) plus a
 * delivery mode section. ConditionsPanel creates and resets them, then fans each call out to every
 * listed section. bindConditions and restoreState fill the sections from an alert or from saved
 * toggle flags, while collectConditions gathers the conditions of checked sections into an alert
 * and commits the message choice. Each section turns its stepper values into AlertInfo.Condition
 * objects and reads them back by matching condition type and the operators "<=" and ">=". Static
 * helpers add defaults from StrategySettings without touching any view.
 */
package app.mta;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import alerts.AlertInfo;
import alerts.ConditionType;
import alerts.OrderStatusUtil;

import control.Control;

import fyi.config.FyiSettingConf;

import app.mta2.StrategySettings;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import app.alerts.AlertsUtility;

import sab.gt.shared.activity.config.BaseTimeZoneAdapter;
import sab.gt.shared.activity.config.ConfigDialog;

import shared.app.BaseAlertDialog;
import shared.app.BaseClient;

import app.shared.fyi.FyiDisclaimerFragment;
import app.shared.persistent.AppConfig;
import app.shared.ui.component.PairedSteppers;
import app.shared.ui.component.SeekBarAdapter;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.strings.UiStrings;

import text.CoreUtils;

import utils.CollectionUtil;
import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.ObjectVector;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Holds the sections in a fixed order: custom, profit target, range, trade push. That order is the
 * order in which collectConditions appends their conditions. The mode section is kept outside the
 * list, so the list loops never reach it.
 */
public class ConditionsPanel {
    /**
     * Kept in its own field as well as in the list so checkCustom and saveCustom can reach it
     * without a cast.
     */
    public final CustomConditionsSection customSection;
    public final List<BaseSection> sections = new ArrayList<>();
    public ModeSection modeSection;

    /**
     * Each section gets its root, title, value and header ids; only the listed sections are reset
     * afterwards, since the mode section has no reset.
     */
    public ConditionsPanel(MtaView view) {
        customSection = new CustomConditionsSection(view, ViewIds.customSection, ViewIds.customTitle, ViewIds.customValue, ViewIds.customHeader);
        sections.add(customSection);
        sections.add(new ProfitTargetSection(view, ViewIds.profitSection, ViewIds.profitTitle, ViewIds.profitValue, ViewIds.profitHeader));
        sections.add(new RangeSection(view, ViewIds.rangeSection, ViewIds.rangeTitle, ViewIds.rangeValue, ViewIds.rangeHeader));
        sections.add(new TradePushSection(view, ViewIds.tradePushSection, ViewIds.tradePushTitle, ViewIds.tradePushValue, ViewIds.tradePushHeader));
        modeSection = new ModeSection(view, ViewIds.modeSection);
        // reset puts every section at its starting state: custom rows cleared, profit at 10% with
        // -10000 and 10000, range at -2 and 2; trade push does nothing here.
        for (BaseSection section : sections) {
            section.reset();
        }
    }

    /**
     * The mode section has no toggle, so it never makes this true.
     */
    public boolean isAnyChecked() {
        for (BaseSection section : sections) {
            if (section.isToggleChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the profit section does work here, closing a time zone dialog that may still be open.
     */
    public void prepare() {
        for (BaseSection section : sections) {
            section.onShown();
        }
    }

    /**
     * Each section takes its toggle from the flag the host stored under that section's root view
     * id; a section with no stored flag is unchecked and reloaded from the host's current alert.
     * The mode section is then bound to that same alert.
     */
    public void restoreState(MtaHost host) {
        for (BaseSection section : sections) {
            section.restoreFrom(host);
        }
        modeSection.bindSettings(host.getCurrentAlert());
    }

    /**
     * Counterpart of restoreState: writes each toggle state under the section's root view id so
     * restoreFrom can find it.
     */
    public void saveState(MtaHost host) {
        for (BaseSection section : sections) {
            section.saveTo(host);
        }
    }

    public void checkCustom() {
        customSection.setToggleChecked(true);
    }

    public void saveCustom() {
        customSection.saveToSettings();
    }

    /**
     * With toApplyDefaults false, only checked sections contribute; with it true, every section
     * contributes whatever its toggle shows. The alert's list is replaced, not extended, so
     * conditions of unchecked sections are dropped. Example: only the range section checked with
     * -2 and 2 leaves the alert with exactly two range conditions.
     */
    public void collectConditions(AlertInfo alert, boolean toApplyDefaults) {
        ObjectVector all = new ObjectVector();
        for (BaseSection section : sections) {
            // getConditions is not called for an unchecked section, so its current values are
            // never built into conditions.
            List<AlertInfo.Condition> conditions = section.isToggleChecked() || toApplyDefaults ? section.getConditions() : null;
            if (conditions != null && !conditions.isEmpty()) {
                all.addAll(conditions);
            }
        }
        alert.setConditions(all);
        // commit writes the message to the host's current alert, which need not be the alert
        // passed in here.
        modeSection.commit();
    }

    /**
     * With toApplyDefaults, each toggle is cleared first so loadConditions decides it from
     * scratch; the same flag is passed on as forceApply, which only the trade push section reads.
     */
    public void bindConditions(AlertInfo alert, boolean toApplyDefaults) {
        if (alert == null) {
            return;
        }
        for (BaseSection section : sections) {
            if (toApplyDefaults) {
                section.setToggleChecked(false);
            }
            section.loadConditions(alert, toApplyDefaults);
        }
        modeSection.bindSettings(alert);
    }

    // Adds the conditions enabled in the user's strategy settings.
    public static void addDefaultConditions(AlertInfo alert) {
        if (alert == null) {
            return;
        }
        // Each helper checks its own enabled setting and appends to the alert's existing
        // conditions, unlike collectConditions, which replaces them.
        CustomConditionsSection.addSettingsConditions(alert);
        ProfitTargetSection.addZoneConditions(alert);
        RangeSection.addRangeConditions(alert);
        TradePushSection.addTradePushCondition(alert);
    }

    /**
     * Base for the toggleable sections. Title, value and header views are looked up on the host,
     * while the toggle and its row are looked up under the section root, so every section can
     * reuse the same toggle ids. A value change reported by a stepper turns the section on.
     * Subclasses supply reset, getConditions and loadConditions.
     */
    public abstract static class BaseSection extends BaseHolder implements CompoundButton.OnCheckedChangeListener, SeekBarAdapter.ValueChangeListener {
        public final View headerView;
        public final TextView titleView;
        public final TextView valueView;
        public final CompoundButton toggle;
        public final View toggleRow;
        public final int activeColor;
        public final int inactiveColor;
        public final int valueColor;

        public BaseSection(MtaView host, int root, int titleId, int valueId, int headerId) {
            super(host, root);
            headerView = host.findViewById(headerId);
            // A tap on the header or on the toggle row flips the toggle, which runs
            // onCheckedChanged and so recolours the section.
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle.setChecked(!toggle.isChecked());
                }
            });
            titleView = (TextView) host.findViewById(titleId);
            valueView = (TextView) host.findViewById(valueId);
            toggle = view.findViewById(ViewIds.sectionToggle);
            toggleRow = view.findViewById(ViewIds.sectionToggleRow);
            toggleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle.setChecked(!toggle.isChecked());
                }
            });
            toggle.setOnCheckedChangeListener(this);
            // Theme colours are resolved once here; a later theme change is not picked up by an
            // existing section.
            activeColor = BaseUIUtil.getThemeColor(host.getActivity(), ColorIds.primaryColor);
            inactiveColor = BaseUIUtil.getThemeColor(host.getActivity(), ColorIds.secondaryColor);
            valueColor = BaseUIUtil.getThemeColor(host.getActivity(), ColorIds.highlightColor);
            // Called once so the title and colours match the initial toggle state before any check
            // event arrives.
            updateColors();
        }

        /**
         * Editing a value turns the section on, so a changed value is not left out of
         * collectConditions.
         */
        @Override
        public void onValueChanged() {
            setToggleChecked(true);
        }

        @Override
        public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
            updateColors();
        }

        /**
         * Default behaviour: the toggle follows the setting's enabled flag. The custom section
         * overrides this to also add default rows.
         */
        public void applySettings(AlertInfo alert, StrategySettings.SettingsBase settings) {
            setToggleChecked(settings.isEnabled());
        }

        /**
         * Defaults are applied only while AppConfig reports getMtaCreated as false and the alert
         * status counts as inactive for OrderStatusUtil; otherwise the loaded toggle and values
         * stay as they are.
         */
        public final void applyIfAllowed(AlertInfo alert, StrategySettings.SettingsBase settings) {
            if (!AppConfig.instance.getMtaCreated() && OrderStatusUtil.isInactive(alert.getAlertStatus())) {
                applySettings(alert, settings);
            }
        }

        /**
         * The title switches between the on and off strings; the value text gets the highlight
         * colour only while the toggle is on.
         */
        public final void updateColors() {
            boolean enabled = toggle.isChecked();
            titleView.setText(enabled ? StringIds2.sectionOn : StringIds2.sectionOff);
            titleView.setTextColor(enabled ? activeColor : inactiveColor);
            valueView.setTextColor(enabled ? valueColor : inactiveColor);
        }

        public boolean isToggleChecked() {
            return toggle.isChecked();
        }

        public void setToggleChecked(boolean isChecked) {
            toggle.setChecked(isChecked);
        }

        /**
         * getFlag returns null when nothing was stored for this root id, which sends the section
         * to reload from the current alert instead.
         */
        public void restoreFrom(MtaHost host) {
            Boolean saved = host.getFlag(view.getId());
            if (saved != null) {
                setToggleChecked(saved);
            } else {
                setToggleChecked(false);
                loadConditions(host.getCurrentAlert(), false);
            }
        }

        public void saveTo(MtaHost host) {
            host.setFlag(view.getId(), isToggleChecked());
        }

        /**
         * reset sets starting values, getConditions builds conditions from the current views, and
         * loadConditions reads an alert into the views; onShown is an optional hook.
         */
        public abstract void reset();
        public abstract List<AlertInfo.Condition> getConditions();
        public abstract void loadConditions(AlertInfo alert, boolean forceApply);
        public void onShown() { }
    }

    /**
     * Percentage range section: two steppers that map to two range conditions, the first value
     * with "<=" and the second with ">=".
     */
    public static class RangeSection extends BaseSection {
        public final PairedSteppers valueSlider;

        public RangeSection(MtaView host, int root, int titleId, int valueId, int headerId) {
            super(host, root, titleId, valueId, headerId);
            valueSlider = new PairedSteppers(view, ViewIds.rangeSteppers, this);
            valueSlider.setSecondaryLabel("%");
            valueSlider.setValueWithScale(-5.0f, 5.0f, 0.5f);
            valueSlider.setDecimals(1);
            valueSlider.reset();
            ((TextView) host.findViewById(ViewIds.rangeHint)).setText(styledText(AndroidResources.getString(StringIds2.rangeHint), BaseUIUtil.getThemeColor(host.getActivity(), ColorIds.highlightColor)));
        }

        @Override
        public void reset() {
            valueSlider.setValues(-2.0f, 2.0f);
        }

        @Override
        public List<AlertInfo.Condition> getConditions() {
            return buildRangeConditions(valueSlider.getPrimaryValue(), valueSlider.getSecondaryValue());
        }

        /**
         * Stepper bounds come from SmallRangeSettings first. Range conditions are then scanned: a
         * value that fails to parse stays 0 and is skipped like any value isZeroOrMax reports;
         * "<=" sets the first value, ">=" the second, and each accepted one turns the toggle on.
         * Example: "<=" "-1.5" and ">=" "3" give -1.5 and 3, checked. If the toggle is still off,
         * the setting's default min and max are used and applyIfAllowed may enable it.
         */
        @Override
        public void loadConditions(AlertInfo alert, boolean forceApply) {
            if (alert == null) {
                return;
            }
            StrategySettings.SmallRangeSettings settings = fetchStrategySettings().getSmallRange();
            valueSlider.setFromSnapshot(settings);
            for (AlertInfo.Condition condition : (List<AlertInfo.Condition>) alert.getConditions()) {
                if (!CoreUtils.objectsEqual(condition.getType(), ConditionType.CONDITION_TYPE_RANGE.getCode())) {
                    continue;
                }
                float value = 0.0f;
                try {
                    value = Float.parseFloat(condition.getValue());
                } catch (Exception e) {
                    MessageUtils.logErrorWithCause("Change Value is wrong for:" + condition, e);
                }
                if (MessageUtils.isZeroOrMax(value)) {
                    continue;
                }
                if (CoreUtils.stringsEqual(condition.getOperator(), "<=")) {
                    valueSlider.setPrimaryValue(value);
                } else if (CoreUtils.stringsEqual(condition.getOperator(), ">=")) {
                    valueSlider.setSecondaryValue(value);
                }
                setToggleChecked(true);
            }
            if (!isToggleChecked()) {
                valueSlider.setValues(settings.getDefaultMin(), settings.getDefaultMax());
                applyIfAllowed(alert, settings);
            }
            valueSlider.reset();
        }

        /**
         * Works without any view, so defaults can be added to an alert before the panel exists.
         */
        public static void addRangeConditions(AlertInfo alert) {
            StrategySettings.SmallRangeSettings settings = fetchStrategySettings().getSmallRange();
            if (settings.isEnabled()) {
                alert.getConditions().addAll(buildRangeConditions(settings.getDefaultMin(), settings.getDefaultMax()));
            }
        }

        /**
         * Returns a fixed-size list from Arrays.asList, which callers copy with addAll. Example:
         * (-2, 2) yields a range condition with value "-2.0" and "<=", then one with "2.0" and
         * ">=", both with logic bind "o".
         */
        public static List<AlertInfo.Condition> buildRangeConditions(float lowerBound, float upperBound) {
            AlertInfo.Condition upper = new AlertInfo.Condition();
            upper.setType(ConditionType.CONDITION_TYPE_RANGE.getCode());
            upper.setValue(String.valueOf(lowerBound));
            upper.setOperator("<=");
            upper.setLogicBind("o");
            AlertInfo.Condition lower = new AlertInfo.Condition();
            lower.setType(ConditionType.CONDITION_TYPE_RANGE.getCode());
            lower.setValue(String.valueOf(upperBound));
            lower.setOperator(">=");
            lower.setLogicBind("o");
            return Arrays.asList(upper, lower);
        }
    }

    /**
     * Profit and loss section: a percent seek bar plus two value steppers labelled "K", and a time
     * zone picker. It produces two value conditions and one percent condition, all tagged with the
     * selected time zone.
     */
    public static class ProfitTargetSection extends BaseSection implements View.OnClickListener {
        public final PairedSteppers valueSlider;
        public final SeekBarAdapter percentSlider;
        public TextView zoneLabel;
        public String timeZone;
        public int zoneIndex;
        public ConfigDialog timeZoneDialog;
        public int normalColor;
        public int accentColor;

        public ProfitTargetSection(MtaView host, int root, int titleId, int valueId, int headerId) {
            super(host, root, titleId, valueId, headerId);
            normalColor = BaseUIUtil.getThemeColor(host.getActivity(), ColorIds.highlightColor);
            accentColor = BaseUIUtil.getThemeColor(host.getActivity(), ColorIds.secondaryColor);
            View root2 = host.findViewById(ViewIds.lossSeekBar);
            TextView title = (TextView) host.findViewById(ViewIds.profitHint);
            title.setText(styledText(AndroidResources.getString(StringIds2.profitHint), normalColor));
            // The seek bar runs from the maximum down to the minimum.
            percentSlider = new SeekBarAdapter(root2, this) {
                @Override
                public float getProgressValue() {
                    return maxValue - stepValue * seekBar.getProgress();
                }

                @Override
                public void setValue(float value) {
                    // An out-of-range value is only logged; the progress computed from it is still
                    // set.
                    if (value < minValue || value > maxValue) {
                        MessageUtils.logError("SeekBarAdapter progress=" + value + ", is out of min-max range [" + minValue + "-" + maxValue + "]");
                    }
                    // The cast truncates toward zero: 10.5 gives (99 - 10.5) / 1 = 88.5, stored as
                    // 88, which reads back as 11.
                    int progress = (int) ((maxValue - value) / stepValue);
                    seekBar.setProgress(progress);
                }
            };
            percentSlider.setSuffix("%");
            percentSlider.setRange(1.0f, 99.0f, 1.0f);
            percentSlider.refreshRange();

            valueSlider = new PairedSteppers(view, ViewIds.profitSteppers, 1000, this);
            valueSlider.setDecimals(1);
            valueSlider.setSecondaryLabel("K");
            valueSlider.setValueWithScale(-100000.0f, 100000.0f, 500.0f);
            valueSlider.reset();

            view.findViewById(ViewIds.timeZoneSelector).setOnClickListener(this);
            zoneLabel = view.findViewById(ViewIds.timeZoneLabel);
            // Places a long toast near the zone label. The toast view is measured against the
            // screen width to get its height; if it would start above the screen (y minus height
            // minus 20 below 0) it is pinned to the top at y, otherwise its bottom sits at screen
            // height minus y. Example: label at y 100, toast 150 high gives -70, so the top
            // gravity is used. A null toast view leaves offsetY null and takes the bottom branch.
            view.findViewById(ViewIds.timeZoneInfo).setOnClickListener(v -> {
                int[] dest = new int[2];
                zoneLabel.getLocationOnScreen(dest);
                int y = dest[1];
                Toast toast = Toast.makeText(view.getContext(), AndroidResources.getString(StringIds2.timeZoneInfo), Toast.LENGTH_LONG);
                DisplayMetrics displayMetrics = BaseUIUtil.getDisplayMetricsFor(host.getActivity());
                View toastView = toast.getView();
                Integer offsetY = null;
                if (toastView != null) {
                    final int toastWidth = displayMetrics.widthPixels;
                    toastView.measure(View.MeasureSpec.makeMeasureSpec(toastWidth, View.MeasureSpec.AT_MOST), 0);
                    offsetY = y - toastView.getMeasuredHeight() - 20;
                }

                if (offsetY != null && offsetY < 0) {
                    toast.setGravity(Gravity.TOP, 0, y);
                } else {
                    toast.setGravity(Gravity.BOTTOM, 0, displayMetrics.heightPixels - y);
                }
                toast.show();
            });
        }

        /**
         * Starting state: toggle off, 10%, currency "USD", loss -10000 and profit 10000.
         */
        @Override
        public void reset() {
            setToggleChecked(false);
            percentSlider.setValue(10.0f);
            showPercentLabel("USD");
            valueSlider.setPrimaryValue(-10000.0f);
            valueSlider.setSecondaryValue(10000.0f);
        }

        /**
         * timeZone is whatever setZone last stored, and is null if setZone has not run yet.
         */
        @Override
        public List<AlertInfo.Condition> getConditions() {
            float percentValue = percentSlider.getValue();
            float primary = valueSlider.getPrimaryValue();
            float secondary = valueSlider.getSecondaryValue();
            return buildConditions(percentValue, primary, secondary, timeZone);
        }

        /**
         * Slider bounds come from the loss and profit settings. Percent conditions set the seek
         * bar; value conditions fill the steppers by operator, as in the range section. Any
         * condition of either type turns the toggle on even if its value did not parse, and the
         * first non-empty time zone among them is kept. If the toggle stays off, defaults are
         * loaded and applyIfAllowed may enable it. The label then shows the alert's base currency,
         * and the zone falls back to the device default zone.
         */
        @Override
        public void loadConditions(AlertInfo alert, boolean forceApply) {
            if (alert == null) {
                return;
            }
            StrategySettings.DefValSettings lossSettings = fetchStrategySettings().getDefValRange();
            percentSlider.setRangeConfig(lossSettings);

            StrategySettings.LargeRangeSettings profitSettings = fetchStrategySettings().getLargeRange();
            valueSlider.setFromSnapshot(profitSettings);

            String zone = null;
            for (AlertInfo.Condition condition : (List<AlertInfo.Condition>) alert.getConditions()) {
                Integer type = condition.getType();
                if (CoreUtils.objectsEqual(type, ConditionType.CONDITION_TYPE_PERCENT.getCode())) {
                    try {
                        // Parsed as an integer, matching the (int) value buildConditions writes:
                        // "10" is accepted, while "10.0" fails, is logged and leaves the bar
                        // unchanged.
                        int intVal = Integer.parseInt(condition.getValue());
                        // The absolute value is used, so a stored "-10" shows as 10.
                        percentSlider.setValue(Math.abs(intVal));
                    } catch (Exception e) {
                        MessageUtils.logErrorWithCause("Percent value is wrong for:" + condition, e);
                    }
                    if (CoreUtils.isEmpty(zone)) {
                        zone = condition.getTimeZone();
                    }
                    setToggleChecked(true);
                } else if (CoreUtils.objectsEqual(type, ConditionType.CONDITION_TYPE_VALUE.getCode())) {
                    float value = 0.0f;
                    try {
                        value = Float.parseFloat(condition.getValue());
                    } catch (Exception e) {
                        MessageUtils.logErrorWithCause("Change Value is wrong for:" + condition, e);
                    }
                    if (!MessageUtils.isZeroOrMax(value)) {
                        if (CoreUtils.stringsEqual(condition.getOperator(), "<=")) {
                            valueSlider.setPrimaryValue(value);
                        } else if (CoreUtils.stringsEqual(condition.getOperator(), ">=")) {
                            valueSlider.setSecondaryValue(value);
                        }
                    }
                    if (CoreUtils.isEmpty(zone)) {
                        zone = condition.getTimeZone();
                    }
                    setToggleChecked(true);
                }
            }
            if (!isToggleChecked()) {
                percentSlider.setValue(lossSettings.getDefaultValue());
                valueSlider.setValues(profitSettings.getDefaultMin(), profitSettings.getDefaultMax());
                applyIfAllowed(alert, profitSettings);
            }
            percentSlider.refreshRange();
            valueSlider.reset();
            showPercentLabel(alert.getMtaBaseCurrencyValue());
            // The stored zone, or the device default when none was found, goes through
            // matchTimezone before setZone.
            setZone(AlertsUtility.matchTimezone(CoreUtils.isEmpty(zone) ? AlertsUtility.describeTimeZone(TimeZone.getDefault()) : zone));
        }

        /**
         * All three conditions are added when either the loss or the profit setting is enabled,
         * using the device's default time zone.
         */
        public static void addZoneConditions(AlertInfo alert) {
            StrategySettings settings = fetchStrategySettings();
            StrategySettings.DefValSettings loss = settings.getDefValRange();
            StrategySettings.LargeRangeSettings profit = settings.getLargeRange();
            if (loss.isEnabled() || profit.isEnabled()) {
                String timeZone = AlertsUtility.describeTimeZone(TimeZone.getDefault());
                alert.getConditions().addAll(buildConditions(loss.getDefaultValue(), profit.getDefaultMin(), profit.getDefaultMax(), timeZone));
            }
        }

        /**
         * The label is cut at its first '(' and rebuilt with the currency in parentheses, drawn in
         * the accent colour at 0.9 size. Example: "Profit (USD)" with "EUR" becomes "Profit
         * (EUR)", so repeated calls don't stack suffixes. An empty currency leaves the label as it
         * is.
         */
        public final void showPercentLabel(String currency) {
            if (CoreUtils.isEmpty(currency)) {
                return;
            }

            final TextView percentLabel = view.findViewById(ViewIds.profitLabel);
            String label = percentLabel.getText().toString();
            int index = label.indexOf('(');
            if (index != -1) {
                label = label.substring(0, index).trim();
            }
            SpannableString ss = new SpannableString(label + " (" + currency + ")");
            ss.setSpan(new ForegroundColorSpan(accentColor), label.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.9f), label.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            percentLabel.setText(ss);
            view.invalidate();
        }

        /**
         * The picker opens on the current zoneIndex; an earlier dialog is dismissed first so the
         * field only ever refers to the newest one.
         */
        @Override
        public void onClick(View view) {
            BaseTimeZoneAdapter adapter = new ConfigDialog.ListPickerAdapter(zoneLabel.getContext(), AlertsUtility.getAllowedTimezones(), this);
            adapter.setSelectedPosition(zoneIndex);
            dismissDialog();
            timeZoneDialog = new ConfigDialog(adapter, zoneLabel.getContext(), StringIds2.timeZoneTitle);
            timeZoneDialog.show();
        }

        /**
         * Runs each time the panel is prepared, so a picker left open from an earlier showing is
         * closed.
         */
        @Override
        public void onShown() {
            dismissDialog();
        }

        /**
         * Returns the loss value with "<=", the profit value with ">=", then the percent with
         * "<=", all with bind "o" and the given zone. The percent is truncated:
         * buildConditions(10.7, -10000, 10000, z) gives values "-10000.0", "10000.0" and "10".
         */
        public static List<AlertInfo.Condition> buildConditions(float percent, float lossValue, float profitValue, String selectedTimeZone) {
            AlertInfo.Condition percentCond = new AlertInfo.Condition();
            percentCond.setType(ConditionType.CONDITION_TYPE_PERCENT.getCode());
            percentCond.setValue(String.valueOf((int) percent));
            percentCond.setOperator("<=");
            percentCond.setLogicBind("o");
            percentCond.setTimeZone(selectedTimeZone);

            AlertInfo.Condition upper = new AlertInfo.Condition();
            upper.setType(ConditionType.CONDITION_TYPE_VALUE.getCode());
            upper.setValue(String.valueOf(lossValue));
            upper.setOperator("<=");
            upper.setLogicBind("o");
            upper.setTimeZone(selectedTimeZone);

            AlertInfo.Condition lower = new AlertInfo.Condition();
            lower.setType(ConditionType.CONDITION_TYPE_VALUE.getCode());
            lower.setValue(String.valueOf(profitValue));
            lower.setOperator(">=");
            lower.setLogicBind("o");
            lower.setTimeZone(selectedTimeZone);

            return ThreeItemListUtils.listOf(upper, lower, percentCond);
        }

        /**
         * zoneIndex is the zone's position in the allowed list and is what the picker preselects.
         * When isSymbolMatch accepts the zone, the label shows the formatted company time zone
         * string; otherwise it shows the zone name followed by a down arrow.
         */
        public void setZone(String timeZone) {
            this.timeZone = timeZone;
            zoneIndex = CollectionUtil.indexOfEqual(AlertsUtility.getAllowedTimezones(), timeZone);
            if (BaseUIUtil.isSymbolMatch(timeZone)) {
                zoneLabel.setText(AndroidResources.getFormattedString(StringIds2.companyTimeZone, UiStrings.getTemplate("${companyName}")));
            } else {
                zoneLabel.setText(timeZone + " ▼");
            }
        }

        /**
         * The field is read into a local once; it is not cleared after dismissing.
         */
        public final void dismissDialog() {
            BaseAlertDialog dialog = timeZoneDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Custom contract section: one row per contract, keyed by conidEx, each row holding its own
     * range steppers. Rows come from custom conditions in the alert, else from the string saved in
     * AppConfig, else from strategy defaults.
     */
    public static class CustomConditionsSection extends BaseSection implements View.OnClickListener {
        public final ViewGroup container;
        public final List<CustomConditionRow> rows = new LinkedList<>();
        public final MtaView host;

        public CustomConditionsSection(MtaView host, int root, int titleId, int valueId, int headerId) {
            super(host, root, titleId, valueId, headerId);
            this.host = host;
            container = (ViewGroup) host.findViewById(ViewIds.customContainer);
            // The container starts empty so its child views always match the rows list.
            container.removeAllViews();

            TextView hint = (TextView) host.findViewById(ViewIds.customHint);
            hint.setText(styledText(AndroidResources.getString(StringIds2.customHint), BaseUIUtil.getThemeColor(host.getActivity(), ColorIds.highlightColor)));
            host.findViewById(ViewIds.addContract).setOnClickListener(this);
        }

        /**
         * The cast relies on callers passing the DescriptionSettings from getDescr, as
         * loadConditions and applyTo do.
         */
        @Override
        public void applySettings(AlertInfo alert, StrategySettings.SettingsBase settings) {
            applyTo(alert, (StrategySettings.DescriptionSettings) settings);
        }

        @Override
        public void reset() {
            container.removeAllViews();
            rows.clear();
            setToggleChecked(false);
        }

        /**
         * Each row builds its filters from its current steppers; with no rows the list is empty
         * and collectConditions adds nothing.
         */
        @Override
        public List<AlertInfo.Condition> getConditions() {
            List<AlertInfo.Condition> all = new ArrayList<>();
            for (CustomConditionRow row : rows) {
                all.addAll(row.toConditions());
            }
            return all;
        }

        /**
         * All alert conditions are copied and checked for a custom one, but addMatchingRows only
         * turns custom conditions into rows. If rows then exist, the toggle follows hasCustom.
         * Otherwise rows are taken from the saved string, leaving the toggle as is, and if still
         * none, defaults go through applyIfAllowed. Rows already present are reused by conidEx, so
         * repeated loads do not duplicate a contract.
         */
        @Override
        public void loadConditions(AlertInfo alert, boolean forceApply) {
            if (alert == null) {
                return;
            }
            AbstractCollection<AlertInfo.Condition> conditions = alert.getConditions();
            List<AlertInfo.Condition> customConditions = new ArrayList<>();
            boolean hasCustom = false;
            for (AlertInfo.Condition condition : conditions) {
                customConditions.add(condition);
                if (condition.getType() == ConditionType.CONDITION_TYPE_CUSTOM.getCode()) {
                    hasCustom = true;
                }
            }
            StrategySettings.DescriptionSettings settings = fetchStrategySettings().getDescr();
            addMatchingRows(customConditions, settings);
            if (rows.isEmpty()) {
                List<AlertInfo.Condition> saved = parseSavedConditions();
                if (saved != null) {
                    addMatchingRows(saved, settings);
                }
                if (rows.isEmpty()) {
                    applyIfAllowed(alert, settings);
                }
            } else {
                setToggleChecked(hasCustom);
            }
        }

        public static void addSettingsConditions(AlertInfo alert) {
            StrategySettings.DescriptionSettings settings = fetchStrategySettings().getDescr();
            if (settings.isEnabled()) {
                addConditions(alert, settings);
            }
        }

        /**
         * Pairs conids and descriptions by index up to the shorter list's length, so 3 conids and
         * 2 descriptions give 2 contracts. Each contract's filters use the default min and max and
         * are added both to the alert and to the returned list. If either list is null, nothing is
         * added and the list is empty.
         */
        public static List<AlertInfo.Condition> addConditions(AlertInfo alert, StrategySettings.DescriptionSettings settings) {
            List<AlertInfo.Condition> result = new ArrayList<>();
            List<String> conids = settings.getConIds();
            List<String> descriptions = settings.getDescriptions();
            if (conids == null || descriptions == null) {
                return result;
            }
            float lower = settings.getDefaultMin();
            float upper = settings.getDefaultMax();
            int count = Math.min(conids.size(), descriptions.size());
            for (int i = 0; i < count; i++) {
                String conid = conids.get(i);
                String desc = descriptions.get(i);
                List<AlertInfo.Condition> conditions = MtaSubscriptionLogic.buildAlertFilters(conid, desc, lower, upper);
                alert.getConditions().addAll(conditions);
                result.addAll(conditions);
            }
            return result;
        }

        // Saved entries have the form conid;description;low;high and are separated by '|'.
        public static List<AlertInfo.Condition> parseSavedConditions() {
            // Tokens with fewer than four fields or non-numeric bounds are logged and skipped, and
            // fields past the fourth are ignored. The result is null, not empty, when no entry
            // parses. Example: "123;Desc;-2.0;2.0|" yields the filters of one contract.
            String raw = AppConfig.instance.getMtaNotChecked();
            StringTokenizer tokenizer = new StringTokenizer(CoreUtils.sanitize(raw), "|");
            List<AlertInfo.Condition> conditions = null;
            while (tokenizer.hasMoreElements()) {
                String line = tokenizer.nextToken();
                try {
                    String[] parts = line.split(";");
                    if (parts.length >= 4) {
                        String key = parts[0];
                        String desc = parts[1];
                        String lowStr = parts[2];
                        String highStr = parts[3];
                        List<AlertInfo.Condition> loaded = MtaSubscriptionLogic.buildAlertFilters(key, desc, Float.parseFloat(lowStr), Float.parseFloat(highStr));
                        if (conditions == null) {
                            conditions = new ArrayList<>(loaded);
                        } else {
                            conditions.addAll(loaded);
                        }
                    } else {
                        MessageUtils.logError("invalid line formaf of NotCheckedConditions: '" + line + "'");
                    }
                } catch (NumberFormatException e) {
                    MessageUtils.logErrorWithCause("invalid data in NotCheckedConditions: '" + line + "', " + e, e);
                }
            }
            return conditions;
        }

        /**
         * Looks for a row whose condition has the same conidEx and inflates a new one only if none
         * exists. The condition's value then sets one end of that row: "<=" the first, ">=" the
         * second. A value that is unparsable, zero or max leaves the row values as they were,
         * though a newly created row is kept. So two conditions for one contract fill both ends of
         * a single row.
         */
        public final void addRow(StrategySettings.BoundedRangeSettings settings, AlertInfo.Condition condition) {
            CustomConditionRow temp = null;
            for (CustomConditionRow pivot : rows) {
                if (CoreUtils.stringsEqual(pivot.condition.getConidEx(), condition.getConidEx())) {
                    temp = pivot;
                    break;
                }
            }
            CustomConditionRow row = temp;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(host.getActivity());
                View rowView = inflater.inflate(LayoutIds.conditionRow, container, false);
                container.addView(rowView);
                row = new CustomConditionRow(rowView, condition, settings, this);
                rows.add(row);
            }
            float value = 0.0f;
            try {
                value = Float.parseFloat(condition.getValue());
            } catch (Exception e) {
                MessageUtils.logErrorWithCause("Change Value is wrong for:" + condition, e);
            }
            if (MessageUtils.isZeroOrMax(value)) {
                return;
            }
            if (CoreUtils.stringsEqual(condition.getOperator(), "<=")) {
                row.slider.setPrimaryValue(value);
            } else if (CoreUtils.stringsEqual(condition.getOperator(), ">=")) {
                row.slider.setSecondaryValue(value);
            }
            row.slider.reset();
        }

        /**
         * Only conditions of the custom type become rows; others in the list are ignored.
         */
        public final void addMatchingRows(List<AlertInfo.Condition> conditions, StrategySettings.DescriptionSettings settings) {
            for (AlertInfo.Condition condition : conditions) {
                if (!CoreUtils.objectsEqual(condition.getType(), ConditionType.CONDITION_TYPE_CUSTOM.getCode())) {
                    continue;
                }
                addRow(settings, condition);
            }
        }

        /**
         * Adding a contract is handed to the host; this section does no work here.
         */
        @Override
        public void onClick(View view) {
            host.addContract();
        }

        /**
         * The default filters go onto the alert and into rows, then the base method sets the
         * toggle from the enabled flag.
         */
        public void applyTo(AlertInfo alert, StrategySettings.DescriptionSettings settings) {
            List<AlertInfo.Condition> added = addConditions(alert, settings);
            for (AlertInfo.Condition condition : added) {
                addRow(settings, condition);
            }
            super.applySettings(alert, settings);
        }

        /**
         * Rows are stored only while the section is unchecked; when checked, an empty string is
         * written, clearing what was stored. Each row adds "conid;description;first;second|", e.g.
         * "123;Desc;-2.0;2.0|", the format parseSavedConditions reads.
         */
        public void saveToSettings() {
            String res = "";
            if (!isToggleChecked()) {
                StringBuilder sb = new StringBuilder();
                for (CustomConditionRow row : rows) {
                    row.appendTo(sb);
                }
                res = sb.toString();
            }
            AppConfig.instance.setMtaNotChecked(res);
        }

        /**
         * A non-static inner class so its remove button can reach the section's container and
         * rows.
         */
        public class CustomConditionRow implements View.OnClickListener {
            public final View rowView;
            public final int titleColor;
            public final AlertInfo.Condition condition;
            public final PairedSteppers slider;

            public CustomConditionRow(View rowView, AlertInfo.Condition condition, StrategySettings.BoundedRangeSettings settings, SeekBarAdapter.ValueChangeListener changeListener) {
                this.rowView = rowView;
                this.condition = condition;
                titleColor = BaseUIUtil.getThemeColor(rowView.getContext(), ColorIds.secondaryColor);
                rowView.findViewById(ViewIds.removeCondition).setOnClickListener(this);

                // The section is the change listener, so editing a row's steppers turns the
                // section on.
                slider = new PairedSteppers(rowView, ViewIds.conditionSteppers, changeListener);
                slider.setSecondaryLabel("%");
                slider.setPrimaryLabel(null);
                slider.setFromSnapshot(settings);
                slider.setDecimals(1);
                slider.reset();

                String title = BaseUIUtil.bidiWrapDefault(condition.getContractDescription()).toString();
                TextView rowTitle = rowView.findViewById(ViewIds.conditionTitle);
                // The title is split at its first '(' and everything from there to the end is
                // coloured and shrunk. Example: "ABC (NYSE)" styles "(NYSE)". Without a '(' the
                // first part is the whole title and the span is empty.
                String[] parts = title.split("\\(", 2);
                SpannableString ss = new SpannableString(title);
                ss.setSpan(new ForegroundColorSpan(titleColor), parts[0].length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.9f), parts[0].length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rowTitle.setText(ss);
            }

            /**
             * Built from the current stepper values and the stored contract id and description,
             * not from the stored condition's value.
             */
            public List<AlertInfo.Condition> toConditions() {
                return MtaSubscriptionLogic.buildAlertFilters(condition.getConidEx(), condition.getContractDescription(), slider.getPrimaryValue(), slider.getSecondaryValue());
            }

            public void appendTo(StringBuilder sb) {
                sb.append(condition.getConidEx());
                sb.append(";");
                sb.append(condition.getContractDescription());
                sb.append(";");
                sb.append(slider.getPrimaryValue());
                sb.append(";");
                sb.append(slider.getSecondaryValue());
                sb.append("|");
            }

            /**
             * Removing a row turns the section on, so the removal shows in collectConditions and
             * saveToSettings stores nothing.
             */
            @Override
            public void onClick(View v) {
                container.removeView(rowView);
                rows.remove(this);
                setToggleChecked(true);
            }
        }
    }

    /**
     * Trade push section: contributes the single shared default condition and, when switched on,
     * may fade in a promo panel with close, dismiss and enable buttons.
     */
    public static class TradePushSection extends BaseSection {
        public final View view2;
        public boolean animating = false;
        public Boolean pendingVisible = null;

        public TradePushSection(MtaView host, int root, int titleId, int valueId, int headerId) {
            super(host, root, titleId, valueId, headerId);
            view2 = host.requireViewById(ViewIds.tradePushPromo);
            host.requireViewById(ViewIds.tradePushPromoClose).setOnClickListener(v -> incrementCount(v));
            host.requireViewById(ViewIds.tradePushPromoDismiss).setOnClickListener(v -> incrementCount(v));
            host.requireViewById(ViewIds.tradePushPromoEnable).setOnClickListener(v -> showDisclaimer(host, v));
        }

        @Override
        public void reset() {

        }

        @Override
        public List<AlertInfo.Condition> getConditions() {
            // Always a one-item list holding the same AlertInfo.defaultCondition instance.
            return SingleItemListUtils.<AlertInfo.Condition>listOf(AlertInfo.defaultCondition);
        }

        @Override
        public void loadConditions(AlertInfo alert, boolean forceApply) {
            if (alert == null) {
                return;
            }
            // On the defaults path the toggle is turned on when the alert has a value condition;
            // an alert with no conditions gets the strategy state setting through applyIfAllowed.
            if (forceApply && alert.hasValueCondition()) {
                setToggleChecked(true);
            }
            if (alert.getConditions().isEmpty()) {
                applyIfAllowed(alert, fetchStrategySettings().getState());
            }
        }

        /**
         * The promo is shown only when the toggle is on, FYI settings are missing or disabled, the
         * shown count is below 3 and the feature is allowed. Example: at count 2 it can appear; a
         * close or dismiss raises it to 3 and it stays hidden after that.
         */
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            super.onCheckedChanged(button, checked);
            FyiSettingConf fyiSettings = activity.subscription().getAlertData();
            final boolean fyiEnabled = fyiSettings != null && fyiSettings.isEnabled();
            animateVisible(checked && !fyiEnabled && AppConfig.instance.getTradePushAdvOnMtaShownCnt() < 3 && FeaturesHelper.instance().tradePushPromoAllowed());
        }

        // A request made while animating is remembered and applied when the animation ends.
        public final void animateVisible(boolean visible) {
            if (animating) {
                pendingVisible = visible;
                return;
            }
            // A leftover view Animation is reset before the property animation starts.
            Animation animation = view2.getAnimation();
            if (animation != null) {
                animation.reset();
            }
            // Nothing happens when the view is already in the requested state. A fade-in makes the
            // view visible on start so it can be seen; a fade-out hides it only on end.
            if ((view2.getVisibility() == View.VISIBLE) != visible) {
                animating = true;
                view2.animate()
                        .alpha(visible ? 1.0f : 0.0f)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                BaseUIUtil.setVisibleOrGone(view2, true);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
                                if (!visible) {
                                    BaseUIUtil.setVisibleOrGone(view2, false);
                                }
                                // The pending request is cleared before it is replayed, so a
                                // nested call may set a new pending value that is kept.
                                Boolean pending = pendingVisible;
                                pendingVisible = null;
                                // A pending request is replayed only when it differs from the
                                // state just reached.
                                if (pending != null && pending != visible) {
                                    animateVisible(pending);
                                }
                            }
                        });
            }

        }

        /**
         * Persists the count and always fades the promo out.
         */
        public final void saveCount(int cnt) {
            AppConfig.instance.setTradePushAdvOnMtaShownCnt(cnt);
            animateVisible(false);
        }

        public final void incrementCount(View view) {
            saveCount(AppConfig.instance.getTradePushAdvOnMtaShownCnt() + 1);
        }

        /**
         * Count 4 is above the limit of 3, so the promo does not return after enabling. Without an
         * FYI manager, only an error is logged and the count is left unchanged.
         */
        public final void showDisclaimer(MtaView host, View view) {
            if (BaseClient.getInstance().getFyiManager() != null) {
                saveCount(4);
                FyiDisclaimerFragment.showTradePushDisclaimer((FragmentActivity) host.getActivity(), null);
            } else {
                host.logger().err(".TradeSectionAdapter can't save settings. FYI manager is absent");
            }
        }

        /**
         * Adds the shared default condition when the strategy's state setting is enabled.
         */
        public static void addTradePushCondition(AlertInfo alert) {
            if (fetchStrategySettings().getState().isEnabled()) {
                alert.getConditions().add(AlertInfo.defaultCondition);
            }
        }
    }

    /**
     * Delivery mode section: a notify radio (firstRadio) and a message radio (secondRadio) with a
     * text input; commit sends the text only while the message radio is checked.
     */
    public static class ModeSection extends BaseHolder {
        public final MtaView host;
        // Keeps the two radio buttons mutually exclusive.
        public final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton choice, boolean isChecked) {
                // Both listeners are detached while setting states so these setChecked calls don't
                // re-enter the listener. Any event from the message radio, checked or not, selects
                // message and clears notify, and the notify radio does the reverse.
                int id = choice.getId();
                secondRadio.setOnCheckedChangeListener(null);
                firstRadio.setOnCheckedChangeListener(null);
                if (id == ViewIds.messageRadio) {
                    secondRadio.setChecked(true);
                    firstRadio.setChecked(false);
                } else if (id == ViewIds.notifyRadio) {
                    secondRadio.setChecked(false);
                    firstRadio.setChecked(true);
                }
                secondRadio.setOnCheckedChangeListener(this);
                firstRadio.setOnCheckedChangeListener(this);
            }
        };
        public View container;
        public CompoundButton firstRadio;
        public CompoundButton secondRadio;
        public View detailRow;
        public View altRow;
        public EditText valueInput;
        public TextView valueHint;

        public ModeSection(MtaView host, int root) {
            super(host, root);
            this.host = host;
            container = view.findViewById(ViewIds.modeDivider);
            firstRadio = view.findViewById(ViewIds.notifyRadio);
            secondRadio = view.findViewById(ViewIds.messageRadio);
            detailRow = view.findViewById(ViewIds.notifyRow);
            altRow = view.findViewById(ViewIds.messageRow);
            valueInput = view.findViewById(ViewIds.messageInput);
            valueHint = view.findViewById(ViewIds.notifyHint);
        }

        /**
         * Listeners and row clicks are set again on every bind. Without a notify target, the
         * notify row, divider and message radio are hidden and the message row is aligned right.
         * The input gets the alert's message, or the last saved email when there is none.
         */
        public void bindSettings(AlertInfo alert) {
            secondRadio.setOnCheckedChangeListener(checkListener);
            firstRadio.setOnCheckedChangeListener(checkListener);
            detailRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstRadio.setChecked(true);
                }
            });
            altRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    secondRadio.setChecked(true);
                }
            });
            valueInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    secondRadio.setChecked(true);
                }
            });

            final boolean hasNotify = alert != null && alert.hasNotify();
            if (hasNotify) {
                detailRow.setVisibility(View.VISIBLE);
                valueHint.setText(describeCondition(alert));
            } else {
                detailRow.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                secondRadio.setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) altRow.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }

            String value = alert != null ? alert.getMessage() : null;
            final boolean hasValue = !CoreUtils.isEmpty(value);
            if (hasValue) {
                valueInput.setText(value);
            } else {
                String lastEmail = AppConfig.instance.getEmail();
                if (!CoreUtils.isEmpty(lastEmail)) {
                    valueInput.setText(lastEmail);
                }
            }

            // Message mode is the default when the alert has a message or no notify target.
            // Example: notify present and empty message gives false, so the notify radio is
            // checked; its listener then keeps the two radios exclusive.
            final boolean defaultEmail = hasValue || !hasNotify;
            secondRadio.setSelected(defaultEmail);
            secondRadio.setChecked(defaultEmail);

            if (hasNotify) {
                firstRadio.setSelected(hasNotify && !defaultEmail);
                firstRadio.setChecked(hasNotify && !defaultEmail);
            }
        }

        /**
         * Writes to the host's current alert, skipping it when the host or alert is null; always
         * returns true.
         */
        public boolean commit() {
            String message = secondRadio.isChecked() ? valueInput.getText().toString() : "";
            MtaHost client = host.subscription();
            AlertInfo alert = client != null ? client.getCurrentAlert() : null;
            if (alert != null) {
                alert.setSendMessage(message);
            }
            return true;
        }
    }

    /**
     * Shared base: finds the root view on the host by id and keeps the host as activity for later
     * lookups.
     */
    public abstract static class BaseHolder {
        public final View view;
        public final MtaView activity;

        public BaseHolder(MtaView host, int root) {
            view = host.findViewById(root);
            activity = host;
        }
    }

    /**
     * Returns "label: destination", using the push label when the notify type is 1 and the other
     * label for any other type; null when the alert is null or has no notify target.
     */
    public static String describeCondition(AlertInfo alert) {
        if (alert != null && alert.hasNotify()) {
            String destination = alert.getNotifyDestination();

            String notifyType = AndroidResources.getString(alert.getNotifyType() == 1 ?
                    StringIds2.pushNotifyLabel : StringIds2.otherNotifyLabel);
            return notifyType + ": " + destination;
        }
        return null;
    }

    /**
     * Fetched again on every call from the Control singleton, so each static helper sees the
     * current user settings.
     */
    public static StrategySettings fetchStrategySettings() {
        StrategySettings settings = Control.getInstance().ensureUserSettings();
        return settings;
    }

    // Removes the ${start} and ${end} markers and colours the text between them.
    public static SpannableString styledText(String text, int color) {
        // startIdx is taken in the original text and endIdx after the start marker is removed, so
        // both are positions in the final string when ${start} comes before ${end}. Example:
        // "a${start}bc${end}d" gives 1 and 3, result "abcd", coloured "bc". If either marker is
        // missing, no span is set.
        int startIdx = text.indexOf("${start}");
        String removedStart = text.replace("${start}", "");

        int endIdx = removedStart.indexOf("${end}");
        String rawResult = removedStart.replace("${end}", "");
        SpannableString result = new SpannableString(rawResult);
        if (startIdx >= 0 && endIdx >= 0) {
            result.setSpan(new ForegroundColorSpan(color), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

}
