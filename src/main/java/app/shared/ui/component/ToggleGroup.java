package app.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import res.Drawables;
import res.LayoutIds;

import java.util.LinkedList;
import java.util.List;

import app.compat.AndroidResources;
import app.shared.chart.ChartSettingsDialog;
import app.study.ChartType;

/**
 *  Group of toggle buttons arranged in grid.
 */
public class ToggleGroup
{   public ToggleGroup( ToggleGroupHost host, int textSize, ViewGroup group, boolean useAltIcons, Object... values)
    {
        // Wraps the single group in an array so both constructors share the distribution logic.
        this( host, textSize, new ViewGroup[]{group}, useAltIcons, values);
    }

    public ToggleGroup( ToggleGroupHost host, int textSize, ViewGroup[] groups, boolean useAltIcons, Object... values)
    {	m_host = host;
        m_groups = groups;
        m_textSize = textSize;
        m_useAltIcons = useAltIcons;

        // Only the first value is inspected, so all values must share its type. An unmatched type
        // keeps plainFormatter, which uses toString.
        if( values != null && values.length > 0)
        {
            Object value = values[ 0];
            if( value instanceof Integer)
                m_formatter = integerFormatter;
            else if( value instanceof String)
                m_formatter = stringFormatter;
            else if( value instanceof ChartType)
                m_formatter = viewModeFormatter;
            else if( value instanceof ChartSettingsDialog.BarSize)
                m_formatter = chartStyleFormatter;
            else if( value instanceof ChartSettingsDialog.ChartPeriod)
                m_formatter = chartScaleFormatter;
        }

        LayoutInflater inflater = LayoutInflater.from( host.context() );
        // Values fill the groups in order, at most maxElements per group. For example, 5 values
        // over 2 groups gives ceil(2.5)=3, so values 0-2 go to the first group and 3-4 to the
        // second.
        int maxElements = (int)Math.ceil( values.length / (double)groups.length);
        for( int i = 0, j = 0; i < values.length; i++)
        {
            if( i >= (j + 1) * maxElements)
                j++;
            ToggleButton btn = createButton( inflater, values[ i]);
            // Every value is recorded in order so selectValue can find each button by its tag.
            m_selectedValues.add( values[ i]);

            // Each cell has weight 1, so the buttons in a group share its space equally.
            groups[ j].addView( btn, m_cellLayoutParams);
        }
    }

    public final ToggleButton createButton( LayoutInflater inflater, Object value)
    {
        ToggleButton btn = (ToggleButton)inflater.inflate( LayoutIds.toggleButton, null);

        // Chart-type buttons drop their background, text and padding and show a state-dependent
        // icon above the button. The alternate icon set only changes the checked-state image.
        if( m_formatter == viewModeFormatter)
        {
            String chartType = ((ChartType)value).getName();
            StateListDrawable drawable = null;
            if( chartType.equals( ChartType.LINE.getName() ) )
            {
                drawable = createStateDrawable( m_useAltIcons ? Drawables.lineChartSelectedAlt : Drawables.lineChartSelected, Drawables.lineChart );
            }
            else if( chartType.equals( ChartType.BAR.getName() ))
            {
                drawable = createStateDrawable( m_useAltIcons ? Drawables.barChartSelectedAlt : Drawables.barChartSelected, Drawables.barChart );
            }
            else if( chartType.equals( ChartType.CANDLE.getName() ))
            {
                drawable = createStateDrawable( m_useAltIcons ? Drawables.candleChartSelectedAlt : Drawables.candleChartSelected, Drawables.candleChart );
            }
            // Chart types other than line, bar and candle get no icon and keep the inflated button
            // as it is, apart from the tag and listener.
            if( drawable != null )
            {
                btn.setBackgroundDrawable( null);
                btn.setTextSize( 0);
                btn.setTextOn( "");
                btn.setTextOff( "");
                btn.setPadding( 0, 0, 0, 0);
                btn.setCompoundDrawablesWithIntrinsicBounds( null, drawable, null, null);
            }
        }
        else
        {
            // A non-positive text size keeps the size from the inflated layout. The on and off
            // texts are the same label, so checking changes only the button's look.
            if( m_textSize > 0)
                btn.setTextSize( m_textSize);
            btn.setTextOn( m_formatter.format( value));
            btn.setTextOff( m_formatter.format( value));
        }
        btn.setTag( value);
        btn.setOnClickListener( m_clickListener);

        return btn;
    }

    /**
     * The first id is shown while checked and the second in every other state. The empty state set
     * must be added last because StateListDrawable uses the first matching entry.
     */
    public final StateListDrawable createStateDrawable(int drawableId, int checkedDrawableId)
    {
        final StateListDrawable result = new StateListDrawable();
        result.addState( new int[] { android.R.attr.state_checked }, AndroidResources.getDrawable( drawableId ));
        result.addState( new int[] {}, AndroidResources.getDrawable( checkedDrawableId ));

        return result;
    }

    /**
     * Checks the button whose tag equals value and unchecks every other one across all groups; a
     * value not in the group leaves all buttons unchecked. value must be non-null.
     */
    public void selectValue( Object value)
    {
        for( Object o : m_selectedValues)
        {
            for( ViewGroup group : m_groups)
            {
                ToggleButton btn = (ToggleButton)group.findViewWithTag(o);
                if( btn != null)
                {
                    btn.setChecked( value.equals(o));
                }
            }
        }
    }

    public final ToggleGroupHost m_host;
    public final ViewGroup[] m_groups;
    public final int m_textSize;
    public final boolean m_useAltIcons;
    public final LinearLayout.LayoutParams m_cellLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    public final List m_selectedValues = new LinkedList();

    /**
     * Runs selectValue before notifying the host, so the host sees the new selection already
     * applied.
     */
    public final View.OnClickListener m_clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Object value = v.getTag();
            selectValue( value );
            m_host.onToggle( value);
        }
    };

    /**
     * Default used when the first value matches none of the known types.
     */
    public LabelFormatter m_formatter = plainFormatter;

    public interface ToggleGroupHost
    {   Context context();

        void onToggle( Object value);
    }

    public interface LabelFormatter
    {   String format( Object value);
    }

    /**
     * Integer values are treated as string resource ids and resolved to their text.
     */
    public static final LabelFormatter integerFormatter = new LabelFormatter()
    {
        public String format(Object value)
        {
            return formatValue((Integer) value );
        }

        public String formatValue(Integer value )
        {
            return AndroidResources.getString( value);
        }
    };

    public static final LabelFormatter stringFormatter = new LabelFormatter()
    {
        public String format(Object value)
        {
            return formatValue((String) value );
        }

        public String formatValue(String value )
        {
            return value;
        }
    };

    public static final LabelFormatter viewModeFormatter = new LabelFormatter()
    {
        public String format(Object value )
        {
            return formatValue( (ChartType)value);
        }

        public String formatValue( ChartType viewMode)
        {
            return viewMode.getLabel();
        }
    };

    public static final LabelFormatter chartStyleFormatter = new LabelFormatter()
    {
        public String format(Object value )
        {
            return formatValue( (ChartSettingsDialog.BarSize) value);
        }

        public String formatValue( ChartSettingsDialog.BarSize barSize)
        {
            return barSize.getTitle();
        }
    };


    public static final LabelFormatter chartScaleFormatter = new LabelFormatter()
    {
        public String format(Object value )
        {
            return formatValue( (ChartSettingsDialog.ChartPeriod) value);
        }

        public String formatValue( ChartSettingsDialog.ChartPeriod chartPeriod)
        {
            return chartPeriod.getTitle();
        }
    };

    public static final LabelFormatter plainFormatter = new LabelFormatter()
    {
        public String format(Object value)
        {
            return value.toString();
        }
    };

}
