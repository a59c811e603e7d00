/*
 * Fragment that shows a fixed greeting with the section number given to newInstance.
 */
package app.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import res.ViewIds;
import res.LayoutIds;

public class PlaceHolderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceHolderFragment newInstance(int sectionNumber) {
        PlaceHolderFragment fragment = new PlaceHolderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching because the fragment manager adds it to
        // container. newInstance(3) shows "Hello world from section: 3"; with no arguments the
        // number is 1.
        View view = inflater.inflate(LayoutIds.placeholder_fragment, container, false);
        ((TextView) view.findViewById(ViewIds.section_label)).setText("Hello world from section: " + (getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 1));
        return view;
    }
}
