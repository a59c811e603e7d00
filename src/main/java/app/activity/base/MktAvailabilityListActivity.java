/*
 * A list activity that gathers market data availability rejections per service and shows them
 * together in one dialog with id 6. Each rejection is added to a DataAvailabilitySelection, which
 * is saved in and restored from the instance state Bundle under one key. The first rejection opens
 * the dialog, and later ones only rewrite its message. A selection from the dialog applies the
 * choice and then clears the sessions, the dialog and the list.
 */
package app.activity.base;

import app.rules.KeyValue;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.DataPromptCallback;
import app.shared.activity.base.DataAvailabilitySelection;
import sab.gt.ui.table.TableListActivity;

public abstract class MktAvailabilityListActivity<T extends BaseSubscription>
    extends TableListActivity<T, ActivityHost> implements DataPromptCallback {

    private DataAvailabilitySelection m_dataAvailabilityStorage;
    private AlertDialog m_mktDataDialog;

    @Override public boolean supportsTheming() { return true; }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        // Reads back the value that onSaveInstanceStateGuarded wrote under this same key, and
        // starts empty when there is no saved state.
        m_dataAvailabilityStorage = savedInstanceState != null
            ? savedInstanceState.getParcelable( "sab.gt.form.quotes.mktDataAvailability" )
            : new DataAvailabilitySelection();
    }

    @Override public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded( outState );
        outState.putParcelable( "sab.gt.form.quotes.mktDataAvailability", m_dataAvailabilityStorage );
    }

    @Override public Dialog onCreateDialog(int id) {
        // Id 6 matches the id used by showDialog and removeDialog below; keeping the returned
        // dialog lets later rejections update its message in place.
        if (id == 6) {
            // called by the system automatically if a dialog needs to be restored
            return m_mktDataDialog = DataAvailabilitySelection.createDataDialog( this, this );
        }
        else return super.onCreateDialog( id );
    }

    @Override public void onDataAvailabilitySelected(boolean showAllTickArrivals) {
        m_dataAvailabilityStorage.applyDataAvailability( showAllTickArrivals );
        clearStorage();
    }

    @Override public String getMdDialogMessage() {
        String message = m_dataAvailabilityStorage.buildSessionSummary().toString();
        return message;
    }

    @Override public void clearStorage() {
        m_dataAvailabilityStorage.clearSessions();
        // Nulling the reference first makes the next rejection go through showDialog(6) and build
        // a new dialog instead of writing into a removed one.
        m_mktDataDialog = null; // set dialog to null so it gets re-created with new message
        removeDialog( 6 ); // dismiss dialog, if any
        notifyDataSetChanged();
    }

    @Override public ActivityHost createFragment() {
        return null;
    }

    /* Callbacks */

    public void onShowMarketDataAvailabilityDialog(String serviceName, KeyValue rejectDetail) {
        // Example: a first rejection with no dialog open calls showDialog(6), which reaches
        // onCreateDialog; a second rejection while it is open only replaces the message with a
        // summary of both sessions.
        m_dataAvailabilityStorage.addSession( serviceName, rejectDetail );
        if (m_mktDataDialog == null) showDialog( 6 );
        else m_mktDataDialog.setMessage( m_dataAvailabilityStorage.buildSessionSummary() );
    }

    public abstract void notifyDataSetChanged();
}
