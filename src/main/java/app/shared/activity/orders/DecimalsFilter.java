package app.shared.activity.orders;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter of a quantity field: at most maxDecimals digits after the decimal point; no limit
 * while maxDecimals is null. An edit that would break the limit is dropped (as
 * utils.ValidatingInputFilter does).
 */
public class DecimalsFilter implements InputFilter {
    private Integer maxDecimals;

    public void setMaxDecimals(Integer maxDecimals) {
        this.maxDecimals = maxDecimals;
    }

    public boolean isAllowed(String text) {
        if (maxDecimals == null) {
            return true;
        }
        int dot = text.indexOf('.');
        return dot < 0 || text.length() - dot - 1 <= maxDecimals;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString();
        // null accepts the edit; otherwise the replaced part of dest is kept
        return isAllowed(result) ? null : dest.subSequence(dstart, dend);
    }
}
