/*
 * Hosts fragments in one container, or hands over to another activity when single fragment mode is
 * active. On creation it restores the last active fragment class from persistent storage and falls
 * back to TestFragment. startRootFragment adds, replaces or keeps the fragment in the container
 * depending on what it already holds. Dialog creation and preparation are passed to the added
 * ActivityHost fragments. The ids of dialogs that fragments create are recorded, so that
 * popBackStack can remove those dialogs before it pops the back stack.
 */
package app.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import control.Control;

import java.util.List;
import java.util.Vector;

import app.activity.debug.TestFragment;
import app.activity.navmenu.NavMenuBlankActivity;
import sab.gt.app.R;
import app.shared.activity.base.BackStackNavigator;
import app.shared.persistent.UserPersistentStorage;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class MultiFragmentActivity extends BaseFragmentActivity implements BackStackNavigator {

    /**
     * Used when there is no persistent storage or when the storage returns no class.
     */
    private static final Class<TestFragment> DEF_FRAGMENT_CLASS = TestFragment.class;

    /**
     * Ids of dialogs that a fragment supplied, each stored once; removeAllDialogs empties it.
     */
    private Vector<Integer> m_managedDialogIds = new Vector<>();

    @Override public int getThemeId() { return R.style.MultiFragmentTheme; }

    @Override public void onCreateGuarded(Bundle savedInstanceSate) {
        super.onCreateGuarded( savedInstanceSate );

        // In single fragment mode this activity hosts nothing: fragments are removed, another
        // activity is opened and this one finishes, and the return skips the layout and fragment
        // restore.
        if (FragmentMode.isSingleFragmentMode()) {
            MessageUtils.logWithFlag( "cfg change -> switch to single fragment mode", true);

            removeAllFragments();
            NavMenuBlankActivity.openDestinationActivity( this ); // TODO: decide which activity to open
            finish();
            return;
        }
        else {
            setContentView( R.layout.multiple_fragment );

            // restore the last active fragment if exist(s)
            PersistentSettingsApi pss = UserPersistentStorage.getInstance();
            Class<? extends Fragment> fragmentClass = pss != null
                    ? pss.getLastActiveFragment()
                    : DEF_FRAGMENT_CLASS;
            MessageUtils.logInfo( "Restoring last fragment: " + pss + " " + fragmentClass );

            // Storage can exist yet hold no class, so null is caught here as well as in the
            // ternary above.
            if (fragmentClass == null) fragmentClass = DEF_FRAGMENT_CLASS;
            startRootFragment( this, fragmentClass );
        }
    }

    public static void startRootFragment(AppCompatActivity activity,
                                         Class<? extends Fragment> clazz)
    {
        if (Control.isGlobalPaused()) MessageUtils.logDebug( "MultiFragmentActivity.startRootFragment() fragmentClass=" + clazz );

        try {
            // start root fragment, if fragment is already running, then do nothing
            FragmentManager fm = activity.getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments(); 
	    if (Control.isGlobalPaused()) MessageUtils.logDebug( " fragments=" + fragments ); 
            Fragment rootFragment = fm.findFragmentById( R.id.fragment_container );
            if (Control.isGlobalPaused()) MessageUtils.logDebug( "  rootFragment=" + rootFragment );
            // Three states: FALSE adds to an empty container, TRUE replaces a different fragment,
            // null keeps the current one. Example: the container holds fragment A and clazz is B,
            // so replace becomes TRUE and A is replaced.
            Boolean replace; // null-if-no-changes
            
            if (rootFragment == null) {
                replace = Boolean.FALSE; // new fragment will be added
            }
            else {
                // Exact class equality, so a subclass of clazz counts as different and is
                // replaced.
                boolean sameClass = rootFragment.getClass().equals( clazz );
                if (Control.isGlobalPaused()) MessageUtils.logDebug( "   sameClass=" + sameClass );

                // same -> skip that; otherwise replace
                replace = sameClass ? null : Boolean.TRUE;
            }
            if (Control.isGlobalPaused()) MessageUtils.logDebug( "   replace=" + replace );

            if (replace != null) {
                // Needs an accessible no-argument constructor; if that fails, the catch below logs
                // the error and the container stays unchanged.
                Fragment newFragment = clazz.newInstance();
                if (Control.isGlobalPaused()) MessageUtils.logDebug( "   new fragment created: " + newFragment );
                FragmentTransaction transaction = fm.beginTransaction();

                if (replace) {
                    if (Control.isGlobalPaused()) MessageUtils.logDebug( "  replace fragment in transaction: " + newFragment );
                    transaction.replace( R.id.fragment_container, newFragment );
                }
                else {
                    if (Control.isGlobalPaused()) MessageUtils.logDebug( "  add fragment to transaction: " + newFragment );
                    transaction.add( R.id.fragment_container, newFragment );
                }
                // The transaction is committed asynchronously, so the new fragment is not attached
                // yet when this method returns.
                transaction.commit();
            }
            else {
                if (Control.isGlobalPaused()) MessageUtils.logDebug( "  no rootFragment change needed" );
            }

        }
        catch (Exception e) {
            MessageUtils.logErrorWithCause( "Error creating new Fragment " + clazz + ": " + e, e );
        }
    }

    @Override public void popBackStack() {
        // Fragment dialogs are removed before the pop, so none of them is restored for a fragment
        // that is leaving.
        removeAllDialogs();

        // pop fragment from back stack
        FragmentManager fm = getSupportFragmentManager();
        int bsc = fm.getBackStackEntryCount();
        // With an empty back stack nothing is popped or cancelled, but the keyboard is still
        // hidden.
        if (bsc > 0) {
            List<Fragment> fragments = fm.getFragments();
            // The most recently added fragment is the last entry in the fragment list.
            Fragment from = fragments.get( fragments.size() - 1 ); // last in the list

            // The fragment is captured before the pop, then told afterwards that its result was
            // cancelled.
            fm.popBackStack();
            if (from instanceof ActivityHost) {
                ((ActivityHost)from).onResultCancel();
            }
        }

        BaseUIUtil.hideKeyboardForActivity( this );
    }

    @Override public Dialog onCreateDialog(int id, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments(); 
	if (Control.isGlobalPaused()) MessageUtils.logDebug( "onCreateDialog(id=" + id + ") fragments=" + fragments );

        // Fragments are asked in the order getFragments returns them, and the first added
        // ActivityHost that returns a non-null dialog wins.
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof ActivityHost) {
                    Dialog dialog = ((ActivityHost)fragment).onCreateDialog( id, args, this );
                    if (dialog != null) {
                        // dialog instance was created by some fragment
                        if (Control.isGlobalPaused()) MessageUtils.logDebug( "got dialog[id=" + id
                                + "] provided by fragment:" + fragments + "; " + dialog );
                        // The contains check keeps ids unique, so a dialog id created twice is
                        // still removed only once.
                        if (!m_managedDialogIds.contains( id )) m_managedDialogIds.add( id );
                        return dialog;
                    }
                }
            }
        }
        // no fragment provided dialog impl; look below
        String message = "requested dialog[id=" + id + "] not created. fragments=" + fragments;
        MessageUtils.logError( message );
        // Reached only when no fragment supplied a dialog; the error is logged before falling back
        // to the superclass.
        return super.onCreateDialog( id, args );
    }


    @Override public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments(); 
	if (Control.isGlobalPaused()) MessageUtils.logDebug( "onPrepareDialog(id=" + id + ") fragments=" + fragments );

        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof ActivityHost) {
                    boolean prepared = ((ActivityHost)fragment).onPrepareDialog( id, dialog, args );
                    // Stops at the first fragment that reports it prepared the dialog; the
                    // superclass is called either way.
                    if (prepared) break; // message handled
                }
            }
        }
        super.onPrepareDialog( id, dialog, args );
    }

    private void removeAllDialogs() {
        // Clearing after removal keeps a later popBackStack from removing the same ids again.
        for (Integer id : m_managedDialogIds) removeDialog( id );
        m_managedDialogIds.clear();
    }
}
