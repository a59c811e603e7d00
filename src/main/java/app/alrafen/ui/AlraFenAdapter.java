/*
 * Table adapter for the ladder rows that keeps a direct reference to the panel's RowObserver, so
 * callers can refresh chosen positions instead of the whole table. notifyRowsChanged can be called
 * from any thread: it posts to the UI thread and forwards the positions only if an observer is
 * registered at that moment.
 */
package app.alrafen.ui;

import android.database.DataSetObserver;

import app.alerts.AlertsTableModel;
import app.shared.activity.alrafen.AlraFenTableModel;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;

import res.RowLayouts;

public class AlraFenAdapter extends TableAdapter {

    public AlraFenPanel.RowObserver observer;

    public AlraFenAdapter(AlraFenView host, AlraFenTableModel tableModel)
    {
        super(host.getActivity(), tableModel, RowLayouts.alraFenRow, new BidAskViewFactory());
    }

    @Override
    public RecordTableModel createTableModel(TableAdapter adapter) {
        return new AlertsTableModel(this);
    }

    public AlraFenTableModel getAlraFen()
    {
        return (AlraFenTableModel) getTableModel();
    }

    public void notifyRowsChanged(int[] positions){
        activity().runOnUiThread(new Runnable(){
                public void run()
                {
                    if (observer != null) {
                        observer.refreshRows(positions);
                    }
                }
            }
        );
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The cast means only a RowObserver can be registered; any other DataSetObserver throws
        // ClassCastException here.
        this.observer = (AlraFenPanel.RowObserver)observer;
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // The reference is cleared whichever observer is passed, so later notifyRowsChanged calls
        // do nothing.
        this.observer = null;
        super.unregisterDataSetObserver(observer);
    }
}
