/*
 * Collects a country, a phone number and a phone type, and hands them to a registered listener as
 * a PhoneNumber. Countries come from the ISO country list, plus Kosovo, and are sorted by
 * localized display name. That sorted array feeds both the autocomplete adapter and a binary
 * search that maps the typed text back to an ISO code. Validity of the country text is recomputed
 * on every edit and drives both the error shown on focus loss and whether activation proceeds.
 * onCreateGuarded must run before onCreateViewGuarded, because the view reads m_locales.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Spinner;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.lorvavia.model.enableuser.PhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.compat.AndroidResources;
import lorvavia2.PhoneNumberFilter;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.ui.SimpleTextWatcher;
import app.shared.ui.table.ItemFilter;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

@Keep
public class LorvaViaAddPhoneFragment extends LorvaViaBaseFragment {


    /**
     * Bundle key recording whether the country popup was open when state was saved.
     */
    private static final String AUTOCOMPELTE_POPUP_SHOWN = "autocompletePopupShown";
    private TextInputLayout m_localeIL;
    private AutoCompleteTextView m_localeACTV;
    /**
     * Original autocomplete threshold, kept while the threshold is raised during state
     * restoration.
     */
    private int m_localeThreshold;
    private final PhoneLocaleValidator m_localeValidator = new PhoneLocaleValidator();
    /**
     * Cached result of the validator, updated after each text change so that focus and click
     * handlers need not search again.
     */
    private boolean m_localeValid;
    private TextInputLayout m_phoneNumberIL;
    private Spinner m_phoneTypeSpinner;
    private CountryLocale[] m_locales;

    @Keep
    public static class CountryLocale implements Comparable {
        /**
         * englishName stays null for objects made with the two-argument constructor, which serve
         * only as binary-search keys.
         */
        public String code, displayName, englishName;

        public CountryLocale(String iso, String name) {
            this.code = iso;
            this.displayName = name;
        }

        public CountryLocale(String iso) {
            this.code = iso;
            Locale locale = new Locale("", iso);
            this.displayName = locale.getDisplayCountry();
            this.englishName = locale.getDisplayCountry(Locale.ENGLISH);
        }

        /**
         * Case-insensitive display-name order, so the sort and the binary search agree and
         * "france" finds "France".
         */
        public int compareName(CountryLocale other) {
            return this.displayName.compareToIgnoreCase(other.displayName);
        }

        @Override
        public String toString() {
            return displayName;
        }

        @Override
        public int compareTo(Object another) {
            return compareName((CountryLocale) another);
        }
    }

    public static class CountryAdapter extends ArrayAdapter {

        public class CountryFilter extends Filter {

            /**
             * Both names are tested because the list can be filtered by the localized or the
             * English name. The contains check stops an item that matches both names, or that was
             * added by an earlier pass, from appearing twice.
             */
            public final void addIfMatches(ArrayList destination, CountryLocale item, ItemFilter matcher) {
                if (matcher.accept(item.displayName.toLowerCase()) && !destination.contains(item))
                    destination.add(item);
                if (matcher.accept(item.englishName.toLowerCase()) && !destination.contains(item))
                    destination.add(item);
            }

            @SuppressLint("DefaultLocale")
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                if (CoreUtils.isEmpty(charSequence)) {
                    ArrayList list = new ArrayList(allItems); // filtrowanie nie psuje wartości w adapterze
                    filterResults.values = list;
                    filterResults.count = list.size();
                } else { // zaczynajace sie od 'charSequence'
                    // Lower-cased to match the lower-cased names in addIfMatches; only leading
                    // blanks are removed, so a trailing space still takes part in matching.
                    final String str = trimLeading(charSequence.toString().toLowerCase());
                    ArrayList list = new ArrayList();

                    ItemFilter<String> sc = new ItemFilter<String>() {
                        @Override
                        public boolean accept(String item) {
                            return item.startsWith(str);
                        }
                    };
                    // Prefix matches go first, so for "po" Poland is listed before Singapore,
                    // which only contains "po" and is added by the second pass.
                    for (CountryLocale item : (ArrayList<CountryLocale>) allItems)
                        addIfMatches(list, item, sc);

                    sc = new ItemFilter<String>() {
                        @Override
                        public boolean accept(String item) {
                            return item.contains(str);
                        }
                    };
                    for (CountryLocale item : (ArrayList<CountryLocale>) allItems)
                        addIfMatches(list, item, sc);
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
                return filterResults;
            }

            /**
             * Strips leading whitespace and control characters.
             */
            public final String trimLeading(String s) {
                // Every character up to and including space (code 0x20) counts as blank, so "  fr"
                // becomes "fr" and a string of only blanks becomes empty.
                int n = s.length();
                int i = 0;
                char c;
                while ((i < n) && ((c = s.charAt(i)) <= ' '))
                    i++;
                if (i > 0)
                    s = s.substring(i, s.length());
                return s;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // getItem and getCount read this list, so replacing it is what changes what the
                // dropdown shows.
                items = filterResults.values != null ? (ArrayList) filterResults.values : new ArrayList();
                // With no matches the data set is invalidated rather than changed, which lets the
                // popup treat the list as empty.
                if (filterResults.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }
        }

        private CountryFilter filter;
        private final ArrayList allItems;
        private ArrayList items;

        public CountryAdapter(Context context, ArrayList items) {
            super(context, R.layout.simple_spinner_dropdown_item_unified, items);
            this.items = items;
            // Unfiltered copy that every filtering pass starts from, whatever items currently
            // holds.
            this.allItems = new ArrayList(items);
        }

        @Override
        public CountryLocale getItem(int position) {
            return (CountryLocale) items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            // Created lazily once and reused for all later filtering requests.
            if (filter == null)
                filter = new CountryFilter();
            return filter;
        }
    }

    /* Tekst jest poprawny, gdy odpowiada nazwie znanego kraju */
    public class PhoneLocaleValidator implements AutoCompleteTextView.Validator {
        @Override
        public boolean isValid(CharSequence text) {
            // Only an exact, case-insensitive display name is accepted; a country found through
            // its English name in the dropdown is valid only if it was picked, so its display name
            // was filled in.
            return searchCountryCode(text.toString()) != null;
        }

        @Override
        public CharSequence fixText(CharSequence charSequence) {
            // Returns the text unchanged, so failed validation never rewrites what the user typed.
            return charSequence;
        }
    }

    private void initLocales() {
        String[] isoCodes = Locale.getISOCountries();
        isoCodes = addKosovoIfMissing(isoCodes);
        m_locales = new CountryLocale[isoCodes.length];
        int i = 0;
        for (String code : isoCodes)
            m_locales[i++] = new CountryLocale(code);
        // Sorting is required before searchCountryCode can use binary search.
        Arrays.sort(m_locales);
    }

    private String[] addKosovoIfMissing(String[] isoCodes) {
        // Linear scan; if "XK" is already present the array is returned as is.
        for (int i = 0; i < isoCodes.length; ++i) {
            if ("XK".equals(isoCodes[i])) {
                return isoCodes;
            }
        }

        // Add kosovo code if it's missing
        String[] actualCodes = Arrays.copyOf(isoCodes, isoCodes.length + 1);
        actualCodes[actualCodes.length - 1] = "XK";

        return actualCodes;
    }

    private String searchCountryCode(String name) {
        // The probe carries the typed name and compares only by display name, so its empty code
        // never matters; a negative index means no country has that name.
        int idx = Arrays.binarySearch(m_locales, new CountryLocale("", name));

        if (idx >= 0)
            return m_locales[idx].code;
        return null;
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        initLocales();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_addphone_fragment, container, false);
        m_localeIL = view.findViewById(R.id.localeInputLayout);
        m_localeACTV = (AutoCompleteTextView) m_localeIL.getEditText();
        ArrayList aList = new ArrayList();
        // Copied into a fresh list that the adapter can own, separate from m_locales.
        aList.addAll(Arrays.asList(m_locales));
        CountryAdapter adapter = new CountryAdapter(inflater.getContext(), aList);
        m_localeACTV.setAdapter(adapter);
        m_localeACTV.setValidator(m_localeValidator);
        // chcemy by sprawdził nam czy podany kraj istnieje
        m_localeACTV.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                m_localeValid = m_localeValidator.isValid(s);
            }
        });
        m_localeACTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The error is cleared while the field has focus, when the country is valid, or
                // when it is empty; it appears only when focus leaves a non-empty invalid entry.
                if (b || m_localeValid || m_localeACTV.getText().length() == 0)
                    clearEditTextError(m_localeIL);
                else
                    m_localeIL.setError(AndroidResources.getString(R.string.LORVAVIA_INVALID_COUNTRY));
            }
        });
        // When restoring without an open popup, the threshold is raised so that restoring the text
        // cannot reach the threshold and open the popup. onViewStateRestoredGuarded tests the same
        // condition to put the threshold back.
        if (savedInstanceState != null && !savedInstanceState.getBoolean(AUTOCOMPELTE_POPUP_SHOWN)) {
            m_localeThreshold = m_localeACTV.getThreshold();
            m_localeACTV.setThreshold(Integer.MAX_VALUE);
        }
        m_phoneNumberIL = view.findViewById(R.id.phoneNumberInputLayout);
        // Phone input goes through PhoneNumberFilter for every edit.
        m_phoneNumberIL.getEditText().setFilters(new InputFilter[]{new PhoneNumberFilter()});
        m_phoneTypeSpinner = view.findViewById(R.id.phoneTypeSpinner);
        // Spinner entries are the PhoneType constants, shown by their string form.
        ArrayAdapter spinnerAdapter = new ArrayAdapter(inflater.getContext(), R.layout.simple_spinner_dropdown_item_unified, PhoneNumber.PhoneType.values());
        m_phoneTypeSpinner.setAdapter(spinnerAdapter);
        final View button = view.findViewById(R.id.activationButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activationClicked();
            }
        });

        // The keyboard submit action on the number field does the same as the button.
        BaseUIUtil.setSubmitAction(getContext(), m_phoneNumberIL.getEditText(), new Runnable() {
            @Override
            public void run() {
                activationClicked();
            }
        });

        return view;
    }

    @Override
    public int getSoftInputMode() {
        // Asks for the soft keyboard to be visible when the fragment is shown.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saved so that a popup that was open is allowed to reappear after recreation.
        outState.putBoolean(AUTOCOMPELTE_POPUP_SHOWN, m_localeACTV.isPopupShowing());
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null && !savedInstanceState.getBoolean(AUTOCOMPELTE_POPUP_SHOWN))
            m_localeACTV.setThreshold(m_localeThreshold);
        addClearingTextChangedListener(m_phoneNumberIL);

    }

    private void activationClicked() {
        // kraj jest poprawnym krajem
        if (m_listener != null && m_localeValid) {
            // The code is looked up again from the current text; m_localeValid being true means
            // this lookup finds a country.
            String countryCode = searchCountryCode(m_localeACTV.getText().toString());
            String number = m_phoneNumberIL.getEditText().getText().toString();
            // The spinner's selected item is one of the PhoneType constants supplied to its
            // adapter.
            PhoneNumber.PhoneType type = (PhoneNumber.PhoneType) m_phoneTypeSpinner.getSelectedItem();
            PhoneNumber phoneNumberObj = new PhoneNumber(number, countryCode, type);
            m_listener.onPhoneNumberSelected(phoneNumberObj);
        } else if (!m_localeValid) {
            // Shown immediately, whether or not the field has focus.
            m_localeIL.setError(AndroidResources.getString(R.string.LORVAVIA_INVALID_COUNTRY));
        }
    }

    public void phoneNumberValidity(String errorMsg) {
        // A null message clears the error on the number field.
        m_phoneNumberIL.setError(errorMsg);
    }

    public interface PhoneNumberListener {

        void onPhoneNumberSelected(PhoneNumber number);

    }

    /**
     * Set through the setter below and may stay null, in which case activation only reports
     * country errors.
     */
    private PhoneNumberListener m_listener;

    public void setOnLorvaViaAddPhoneFragmentListener(PhoneNumberListener listener) {
        this.m_listener = listener;
    }

}
