/*
 * Concrete alert fragment that maps each view-id getter of the base alert onto one inflated
 * layout. New instances are built through a static factory that stores every display option as
 * fragment arguments.
 */
package sab.gt.activity.lorvavia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sab.gt.app.R;

/**
 * Alert fragment whose view ids all come from the lorvavia_alert_fragment layout; the id getters must
 * match that layout.
 */
public class LorvaViaSimpleAlertFragment extends LorvaViaAlertFragment {
    public static LorvaViaSimpleAlertFragment createFragment(int iconId, int alertTitleResourceId, String alertTitle,
                                                          boolean showCloseButton, String noteMessage,
                                                          String statusMessage, int positiveBtnResourceId,
                                                          int negativeBtnResourceId, int targetCode, int body) {
        // The factory is the intended way to create this fragment, because the base class reads
        // its content from the argument bundle.
        LorvaViaSimpleAlertFragment ret = new LorvaViaSimpleAlertFragment();
        // Keeping the options in arguments rather than fields lets them survive when the system
        // re-creates the fragment.
        ret.setArguments(createFragmentBundle(iconId, alertTitleResourceId, alertTitle, showCloseButton,
                noteMessage, statusMessage, positiveBtnResourceId, negativeBtnResourceId, targetCode, body));
        return ret;
    }

    @Override public int getAlertIvId() { return R.id.image; }
    @Override public int getContentTvId() { return R.id.contentTextView; }
    @Override public int getNegativeBtnId() { return R.id.negativeButton; }
    @Override public int getNoteTvId() { return R.id.noteTextView; }
    @Override public int getPositiveBtnId() { return R.id.positiveButton; }
    @Override public int getTitleTvId() { return R.id.titleTextView; }

    @Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the id getters above must name views inside
        // this layout.
        return inflater.inflate(R.layout.lorvavia_alert_fragment, container, false);
    }
}
