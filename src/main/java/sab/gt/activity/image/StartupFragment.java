package sab.gt.activity.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import sab.gt.app.R;

/**
 * Content of StartupActivity while the platform starts: the load screen (the window background
 * StartupActivity sets) with a progress indicator.
 */
public class StartupFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.startup_fragment, container, false);
    }
}
