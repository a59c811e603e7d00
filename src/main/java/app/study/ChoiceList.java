/*
 * Holds a named list's selected index, count and items behind plain accessors and public fields.
 */
package app.study;

import java.util.List;

public class ChoiceList
{

    public ChoiceList(String name)
    {
        m_name = name;
    }

    public int getSelectedIndex()
    {
        return m_selectedIndex;
    }

    /**
     * No check ties the index to the count or the items, so any int, including a negative one, is
     * stored as given.
     */
    public void setSelectedIndex(int selectedIndex)
    {
        m_selectedIndex = selectedIndex;
    }

    public int getCount()
    {
        return m_count;
    }

    public void setCount(int count)
    {
        m_count = count;
    }

    public String getName()
    {
        return m_name;
    }

    public List getItems()
    {
        return m_items;
    }

    public int m_selectedIndex;
    public int m_count;
    public String m_name;
    public List m_items;
}
