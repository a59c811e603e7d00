/*
 * Value object pairing a flag string and a text with a long timestamp; copy() and the copy
 * constructor produce a new instance holding the same three values, read through the getters.
 */
package app.study;

import utils.WheelView;

public class AnnotationData implements WheelView {
    public String m_flag;
    public String m_text;
    public long m_time;

    public AnnotationData(String flag, String text, long time) {
        m_flag = flag;
        m_text = text;
        m_time = time;
    }

    public AnnotationData(AnnotationData rhs) {
        m_flag = rhs.getFlag();
        m_text = rhs.getText();
        m_time = rhs.getTime();
    }

    public String getFlag() {
        return m_flag;
    }

    public String getText() {
        return m_text;
    }

    public long getTime() {
        return m_time;
    }

    @Override
    public String toString() {
        return "AnnotationData [m_flag=" + m_flag + ", m_text=" + m_text
                + ", m_time=" + m_time + "]";
    }

    /** @see utils.WheelView#copy() */
    @Override
    public AnnotationData copy() {
        // Goes through the copy constructor, so the copy refers to the same flag and text strings
        // as this instance.
        return new AnnotationData(this);
    }
}
