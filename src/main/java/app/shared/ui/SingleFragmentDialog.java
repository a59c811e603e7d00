/*
 * Dialog that hosts one child fragment, made by the subclass's createFragment, inside a fixed
 * container layout. When the view is created, it first reuses any child already registered under
 * the dialog tag, so a restored child is not added twice. Otherwise it creates a new child and
 * commits it. onResume sizes the container relative to the screen, and setArguments forwards
 * bundles to the child.
 */
package app.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import res.ViewIds;
import res.LayoutIds;
import res.DimenRes;

import java.util.Iterator;
import java.util.List;

import sab.gt.shared.activity.launcher.BaseDialogFragment;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;

public abstract class SingleFragmentDialog extends BaseDialogFragment {
    private static final String DIALOG_TAG = "FRAGMENT_IN_DIALOG";
    private ViewGroup containerView;
    private Fragment fragment;

    public abstract Fragment createFragment(FragmentManager fragmentManager);

    public Fragment fragment() {
        return this.fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.containerView = (ViewGroup) inflater.inflate(LayoutIds.single_fragment_dialog, null);
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> list = fm.getFragments();
        if (list != null) {
            Iterator it = list.iterator();
            while (true) {
                if (it.hasNext()) {
                    Fragment fragment1 = (Fragment) it.next();
                    // This literal equals DIALOG_TAG, and the search and the add below must use
                    // the same tag.
                    if ("FRAGMENT_IN_DIALOG".equals(fragment1.getTag())) {
                        this.fragment = fragment1;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (this.fragment == null) {
            this.fragment = createFragment(fm);
            fm.beginTransaction().add(ViewIds.dialog_fragment_container, this.fragment, "FRAGMENT_IN_DIALOG").commit();
        }
        return this.containerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.containerView != null) {
            // Height is 70% of screen height. Width is 90% of screen width, capped at the
            // max-width dimension. For example, 2340 x 1080 px gives 1638 high and min(972, max)
            // wide.
            this.containerView.getLayoutParams().height = (int) (((double) BaseUIUtil.getDisplayMetricsFor(getContext()).heightPixels) * 0.7d);
            this.containerView.getLayoutParams().width = Math.min((int) (((double) BaseUIUtil.getDisplayMetricsFor(getContext()).widthPixels) * 0.9d), AndroidResources.getDimensionPixels(DimenRes.single_fragment_dialog_max_width));
        }
    }

    @Override
    public void setArguments(Bundle args) {
        // super is not called, so this dialog keeps no arguments of its own. A bundle set before
        // the child exists is dropped.
        if (this.fragment != null) {
            this.fragment.setArguments(args);
        }
    }
}
