package sab.gt.impact.contractdetails3.sections;

import android.widget.TextView;

import control.Record;

import app.contract2.SecType;

import app.shared.activity.base.BaseSubscription;

import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Provides the structured approach to updating MKT_DATA information that must be rendered as a
 * section on the Contract Details page.
 */
public abstract class BaseMarketDataFragment<T extends BaseSubscription>
    extends BaseContractDetailsFragment<T>
{

    /**
     * A method that makes sure that value is propagated to the label only if it is actually changed
     * and only if it is defined with some value other than just null or empty sequence.
     *
     * @param view that should be updated
     * @param value to be set if meets requirements
     */
    public static void updateTextView(TextView view, CharSequence value)
    {
        // A null view is ignored, so callers may pass views that were not found in the layout.
        if (null == view)
        {
            return;
        }

        // Null or empty values never clear existing text, and an equal value is skipped to avoid
        // redundant redraws.
        if (CoreUtils.isNotEmpty(value) && !CoreUtils.objectsEqual(value, view.getText()))
        {
            view.setText(value);
        }
    }

    /**
     * Re-applies the last received record.
     */
    @Override
    public void onPostResumeGuarded()
    {
        // Updates that arrived while the fragment was not resumed are stored, then applied here.
        super.onPostResumeGuarded();

        if (m_record != null)
        {
            updateUiFromRecord(m_record);
        }
    }

    /**
     * @return if the section is defined to be always hidden
     */
    public abstract boolean isSectionHidden();

    /**
     * Resolves the string value to double. If the string begins with {@code C} or {@code H}, the
     * first character is stripped off. When string cannot be parsed {@link Double#MAX_VALUE} is
     * returned.
     *
     * @param str is the input string
     * @return the parsed double value
     */
    public double parsePrice(String str)
    {
        // Null or empty input returns Double.MAX_VALUE as a not-a-price marker, the same as a
        // parse failure.
        if(CoreUtils.isEmpty(str))
        {
            return Double.MAX_VALUE;
        }

        // Strip the leading "C" or "H" marker
        String priceStr = str;

        // Only one leading C or H is stripped. For example, "C12.5" parses to 12.5, while "CC1"
        // fails and returns Double.MAX_VALUE.
        if (str.startsWith("C") || str.startsWith("H"))
        {
            priceStr = str.substring(1);
        }

        double value;

        try
        {
            value = Double.parseDouble(priceStr);
        }
        catch (NumberFormatException e)
        {
            MessageUtils.logError("price parse error for string '" + str + "'");
            value = Double.MAX_VALUE;
        }

        return value;
    }

    /**
     * First checks if the section is completely hidden and if that is true calls to hide the view.
     * Otherwise updates the UI.
     *
     * @param data is the origin for the update
     */
    @Override
    public final void updateUiFromRecord(Record data)
    {
        // The record is stored before the resumed check, so onPostResumeGuarded can replay it
        // later.
        m_record = data;

        if (!isResumed())
        {
            return;
        }

        boolean isHidden = isSectionHidden() ;

        // The whole root view goes GONE when the section is hidden, and the implementation is not
        // called.
        BaseUIUtil.setVisibleOrGone(rootView(), isHidden != true);

        if (isHidden != true)
        {
            updateUiFromRecordImpl(data);
        }
    }

    /**
     * @return the sec-type of the contract in the {@link #m_record}.
     */
    public SecType secType()
    {
        // Without a record, UNKNOWN is returned instead of null.
        return (m_record != null ? SecType.fromCode(m_record.getPortfolio()) : SecType.UNKNOWN);
    }

    /**
     * Descendants implement this method to update UI basing on the data. The content is updated and
     * the corresponding section view must be visible.
     *
     * @param data is the origin for the update
     */
    public abstract void updateUiFromRecordImpl(Record data);

    /** The contract of interest */
    private Record m_record;

}//class BaseMarketDataFragment
