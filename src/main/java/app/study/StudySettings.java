/*
 * Holds one study's identity, order, group holder, tag, enabled flag and an ordered list of
 * StudyParameter objects, and drives those parameters as a set. Values are filled by resolveAll or
 * applyValues. They are then rendered either raw, through toParameterString and getKey, or
 * checked, through toSelectedString and toKeyString, each joining the parameters with "|" in list
 * order.
 */
package app.study;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StudySettings
{
        /**
         * The array is wrapped in a fresh ArrayList before the list constructor copies its
         * elements.
         */
        public StudySettings(String id, String name, String category, String subcategory, StudyParameter params[], int order, StudyGroup holder, String tag)
        {
            this(id, name, category, subcategory, new ArrayList(Arrays.asList(params)), order, holder, tag);
        }

        public StudySettings(String id, String name, String category, String subcategory, List params, int order, StudyGroup holder, String tag)
        {
            // Runs the base constructor first so that m_parameters exists before addAll fills it.
            this(id, name, category, subcategory, order, holder, tag);
            m_parameters.addAll(params);
        }

        public StudySettings(String id, String name, String category, String subcategory, int order, StudyGroup holder, String tag)
        {
            m_parameters = new ArrayList();
            m_id = id;
            m_name = name;
            m_category = category;
            m_subcategory = subcategory;
            m_order = order;
            m_holder = holder;
            m_tag = tag;
        }

        public void addParameter(StudyParameter p)
        {
            m_parameters.add(p);
        }

        public void resolveAll(String defaultLookupId)
        {
            StudyParameter p;
            // assignValue sits in the loop's update clause, so it runs on each parameter right
            // after next() fetches it, giving every parameter its default for defaultLookupId.
            for(Iterator iterator = m_parameters.iterator(); iterator.hasNext(); p.assignValue(defaultLookupId)) {
                p = (StudyParameter)iterator.next();
            }

        }

        public void applyValues(Map idToValueMap)
        {
            for(Iterator iterator = m_parameters.iterator(); iterator.hasNext();) {
                StudyParameter p = (StudyParameter)iterator.next();
                // Parameters missing from the map get the default for the fixed lookup id "STK",
                // not one chosen by the caller; e.g. {"len": "20"} sets len to 20 and resets every
                // other parameter.
                String value = (String)idToValueMap.get(p.getId());
                if(value != null) {
                    p.setValue(value);
                } else {
                    p.assignValue("STK");
                }
            }

        }

        public StudySettings copy()
        {
            // Each parameter is copied through its own copy(), which starts without a value. The
            // enabled flag is not passed on, so the copy starts disabled, while the holder and
            // strings are shared.
            StudyParameter params[] = new StudyParameter[m_parameters.size()];
            for(int i = 0; i < params.length; i++) {
                params[i] = ((StudyParameter)m_parameters.get(i)).copy();
            }

            return new StudySettings(m_id, m_name, m_category, m_subcategory, params, m_order, m_holder, m_tag);
        }

        public String getCategory()
        {
            return m_category;
        }

        public void setEnabled(boolean enabled)
        {
            m_enabled = enabled;
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public String toParameterString()
        {
            StringBuffer s = new StringBuffer();
            for(int i = 0; i < m_parameters.size(); i++) {
                if(i > 0) {
                    s.append("|");
                }
                StudyParameter p = (StudyParameter)m_parameters.get(i);
                s.append(p.toKeyValue());
            }

            return s.toString();
        }

        public String toSelectedString(String defaultLookupId)
        {
            StringBuffer s = new StringBuffer();
            for(int i = 0; i < m_parameters.size(); i++) {
                if(i > 0) {
                    s.append("|");
                }
                StudyParameter p = (StudyParameter)m_parameters.get(i);
                // Each parameter's format validates its value and may substitute a default and log
                // a warning.
                s.append(p.format(defaultLookupId));
            }

            return s.toString();
        }

        public String getId()
        {
            return m_id;
        }

        public String getKey()
        {
            // With no parameters the key is just "|", of length 1, so it collapses and getKey
            // returns the bare id; otherwise it gives e.g. "RSI|len=14".
            String key = "|" + toParameterString();
            key = key.length() == 1 ? "" : key;
            return m_id + key;
        }

        public String toKeyString(String defaultLookupId)
        {
            // Unlike getKey, the separator is always added, so a study with no parameters gives
            // "RSI|".
            return m_id + "|" + toSelectedString(defaultLookupId);
        }

        public String getName()
        {
            return m_name;
        }

        /**
         * Joins raw values with "; ", and a null value appears as the text null.
         */
        public String getValueString()
        {
            StringBuilder out = new StringBuilder();
            for(Iterator iterator = m_parameters.iterator(); iterator.hasNext();) {
                StudyParameter p = (StudyParameter)iterator.next();
                if(out.length() != 0) {
                    out.append("; ");
                }
                out.append(p.getValue());
            }

            return out.toString();
        }

        public List getParameters()
        {
            // The live list is returned, so changes made through it alter this study.
            return m_parameters;
        }

        public String getTag()
        {
            return m_tag;
        }

        public int getOrder()
        {
            return m_order;
        }

        @Override
        public String toString()
        {
            return "StudySettings[id=" + m_id + ", name=" + m_name + ", enabled=" + m_enabled + "]";
        }

        public final String m_id;
        public final String m_name;
        public final String m_category;
        public final String m_subcategory;
        public final StudyGroup m_holder;
        public final List m_parameters;
        public final int m_order;
        public boolean m_enabled;
        public final String m_tag;
}
