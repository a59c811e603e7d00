/*
 * Hosts BulletinDetailsFragment as the dialog's single child and serves as its Dismissible. Once
 * the base view exists, it marks the child as on screen so reads can be scheduled, and registers
 * itself so that Next on the last bulletin closes the dialog.
 */
package sab.gt.activity.bulletin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.shared.ui.Dismissible;
import app.shared.ui.SingleFragmentDialog;

public class BulletinFragmentDialog extends SingleFragmentDialog implements Dismissible {
    @Override
    public Fragment createFragment(FragmentManager fragmentManager) {
        return new BulletinDetailsFragment();
    }

    @Override
    public String logPrefix() {
        return "Bulletins Fragment";
    }

    @Override
    public View onCreateViewGuarded(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        ((BulletinDetailsFragment)fragment()).onScreen(true);
        ((BulletinDetailsFragment) fragment()).dismissListener(this);
        return v;
    }
}
