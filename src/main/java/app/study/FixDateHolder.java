/*
 * Holds a date string together with its UTC Date, which is parsed once at construction. A blank
 * string leaves the Date null. Equality and hashing use only the original string, so two strings
 * with different text are unequal even if they parse to the same instant.
 */
package app.study;

import java.util.Date;

import text.CoreUtils;
import utils.TimeUtil;

public class FixDateHolder {
    public final Date m_date;
    public final String m_fixDateStr;

    public FixDateHolder(String fixDateStr) {
        this.m_date = CoreUtils.isNotBlank(fixDateStr) ? TimeUtil.parseUtc(fixDateStr) : null;
        this.m_fixDateStr = fixDateStr;
    }

    public Date getDate() {
        return m_date;
    }

    public String getFixDateStr() {
        return m_fixDateStr;
    }

    /**
     * A missing date yields Long.MAX_VALUE, so undated holders come after every dated one in
     * ascending order.
     */
    public long getDateMillis() {
        return m_date == null ? Long.MAX_VALUE : getDate().getTime();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FixDateHolder that = (FixDateHolder) o;

        if (!CoreUtils.stringsEqual(m_fixDateStr, that.m_fixDateStr)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return m_fixDateStr != null ? m_fixDateStr.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FixDateHolder{" +
            "m_date=" + m_date +
            ", m_fixDateStr='" + m_fixDateStr + '\'' +
            '}';
    }
}
