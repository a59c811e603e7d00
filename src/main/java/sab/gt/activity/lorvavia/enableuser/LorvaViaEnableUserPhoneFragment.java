/*
 * Lists phone numbers so the user can pick one, then reports the choice, or a request to add a
 * number, through a PhoneListener. The list can be supplied by init before or after the view
 * exists: init builds the adapter and attaches it if the view is already there, and otherwise
 * onCreateViewGuarded attaches it. The selected index lives in m_selectedItem, is mirrored into
 * the adapter for highlighting, and survives recreation through the saved state.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ib.lorvavia.model.enableuser.PhoneNumber;

import java.util.List;
import java.util.Locale;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

public class LorvaViaEnableUserPhoneFragment extends LorvaViaBaseFragment {


    /**
     * Caches a row's child views on the row's tag so recycled rows skip the lookups.
     */
    public class PhoneNumberViewHolder {

        public final View itemView;
        public final TextView numberText;
        public final TextView addInfoText;
        public final ImageView tickImage;

        public PhoneNumberViewHolder(View itemView)
        {
            this.itemView = itemView;
            this.numberText = (TextView)itemView.findViewById(R.id.number);
            this.addInfoText = (TextView)itemView.findViewById(R.id.add_info);
            this.tickImage = (ImageView)itemView.findViewById(R.id.tick);
        }

        public void bind(PhoneNumber number, boolean itemSelected)
        {
            CharSequence sequence = BaseUIUtil.bidiWrapDefault(number.getNumber());
            this.numberText.setText(sequence);
            // A Locale built from an empty language and the number's country code gives a country
            // name in the default locale's language, e.g. code US shows as United States, followed
            // by the phone type.
            Locale loc = new Locale("", number.getLocale());
            String additionalInfo = loc.getDisplayCountry() + " - " + number.getPhoneType();
            this.addInfoText.setText(additionalInfo);
            BaseUIUtil.setInvisibleOrVisible(this.tickImage, itemSelected);

            View userRow = itemView;
            // Selected rows get the themed accent background; others get 0, which is fully
            // transparent, so a recycled row loses an earlier highlight.
            userRow.setBackgroundColor(itemSelected ? BaseUIUtil.getViewThemeColor(userRow, R.attr.accent_color_10) : 0);
        }
    }

    public class PhoneNumberAdapter extends BaseAdapter {

        public List items;
        public int selectedIndex;

        public void setItems(List items)
        {
            this.items = items;
        }

        public void setSelectedItem(int index)
        {
            selectedIndex = index;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PhoneNumberViewHolder holder;

            // A new row is inflated only when there is no view to recycle; a recycled row already
            // carries its holder in its tag.
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.lorvavia_phone_number_element, null);
                holder = new PhoneNumberViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (PhoneNumberViewHolder)convertView.getTag();
            }

            holder.bind((PhoneNumber)items.get(position), selectedIndex == position);

            return convertView;
        }
    }

    //our adapter
    private PhoneNumberAdapter m_listAdapter;

    // layout references
    private View m_content;
    private ListView m_phoneNumberList;
    private Button  m_sendSmsButton;
    private Button  m_addPhoneNumberButton;

    // Listener
    private PhoneListener       m_listener;

    private static final String SELECTED_ITEM   = "selected_item";

    public  interface PhoneListener
    {
        void onPhoneNumberSelected(PhoneNumber item);
        void onAddPhoneNumber();
    }

    private int                 m_selectedItem = 0;

    public void init(List<PhoneNumber> phoneList)
    {
        m_listAdapter = new PhoneNumberAdapter();
        m_listAdapter.setItems(phoneList);

        // Before onCreateViewGuarded the list view is null, so attaching is left to it; the
        // selection and the send button's state are set here only once the view exists.
        if (m_phoneNumberList != null)
        {
            m_listAdapter.setSelectedItem(m_selectedItem);
            m_phoneNumberList.setAdapter(m_listAdapter);
            // Sending needs at least one number, so the button is disabled for an empty list.
            m_sendSmsButton.setEnabled(!m_listAdapter.isEmpty());
        }
    }


    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_content = inflater.inflate(R.layout.lorvavia_enable_user_phone_fragment, container, false);

        m_phoneNumberList = (ListView)m_content.findViewById(R.id.number_selector_list);
        View emptyList = m_content.findViewById(R.id.emptyListView);
        m_phoneNumberList.setEmptyView(emptyList);

        m_sendSmsButton = (Button)m_content.findViewById(R.id.sms_btn);
        m_addPhoneNumberButton = (Button) m_content.findViewById(R.id.add_phone_btn);

        m_sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The index is checked against the current count, e.g. a saved index 2 with only
                // two numbers sends nothing.
                if (m_selectedItem < m_listAdapter.getCount())
                {
                    m_listener.onPhoneNumberSelected((PhoneNumber) m_listAdapter.getItem(m_selectedItem));
                }
            }
        });

        m_addPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                m_listener.onAddPhoneNumber();
            }
        });

        m_phoneNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l)
            {
                PhoneNumberAdapter adapter = (PhoneNumberAdapter)parent.getAdapter();
                // The clicked position becomes the selection, and notifyDataSetChanged redraws the
                // rows so the tick and background move.
                m_selectedItem = i;
                adapter.setSelectedItem(m_selectedItem);
                adapter.notifyDataSetChanged();
            }
        });

        if (savedInstanceState != null)
        {
            // A restored index replaces the current one, and it is read before the adapter is
            // attached below so the highlight matches.
            m_selectedItem = savedInstanceState.getInt(SELECTED_ITEM);
        }

        if (m_listAdapter != null)
        {
            m_listAdapter.setSelectedItem(m_selectedItem);
            m_phoneNumberList.setAdapter(m_listAdapter);
            m_sendSmsButton.setEnabled(!m_listAdapter.isEmpty());
        }

        return m_content;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle savedInstanceState)
    {
        super.onSaveInstanceGuarded(savedInstanceState);
        // Saving the index lets a recreated fragment keep the same selection.
        savedInstanceState.putInt(SELECTED_ITEM, m_selectedItem);
    }


    public void setOnLorvaViaEnableUserPhoneFragmentListener(PhoneListener listener)
    {
        m_listener = listener;
    }


}
