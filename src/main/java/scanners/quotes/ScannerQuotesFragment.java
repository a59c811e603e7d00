/*
 * Fragment showing one scanner's quote list. It creates a ScannerQuotesAdapter with itself as
 * owner, finishes the host activity when the scanner is not found, and titles the toolbar with the
 * selected scanner's text. On a tap on a valid row, a collapsed expandable row is expanded after
 * any other expansion is reset; otherwise the contract details screen opens for that row.
 */
package scanners.quotes;

import app.config.AppServices;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.contract.state.ContractSelectedParcelable;
import app.scanner2.ScannerFragmentBase;
import app.scanner2.ScannerQuoteTableModel;

import app.activity.base.BaseActivity;
import app.shared.util.RequestCodes;

import app.rules.ScannerRecord;
import scanner.ScannerRow;

import utils.MessageUtils;

public class ScannerQuotesFragment extends ScannerFragmentBase {

	@Override
	public ScannerQuotesAdapter createAdapter(ScannerQuoteTableModel model) {
		return new ScannerQuotesAdapter(this.getHostActivity(), model, this);
	}

	@Override
	public AdapterView.OnItemClickListener createItemClickListener() {
		return this.new ItemClickListener();
	}

	@Override
	public void onScannerNotFound() {
		this.getHostActivity().finish();
	}

	@Override
	public void onSetupComplete() {
		((BaseActivity) this.host.getActivity()).getTwsToolbar().setTitleText(this.getSelectedScanner().getText());
	}

	/**
	 * Starts the details activity class given by AppServices and asks for a result under
	 * RequestCodes.CONTRACT_DETAILS.
	 */
	public final void startContractDetails(ScannerRow row) {
		Intent intent = new Intent(this.getHostActivity(), AppServices.getInstance().getContractDetailsClass());
		// Copies the record's contract data onto the contract before it is parcelled, so the
		// details screen receives the current values.
		// The row keeps its ScannerRecord as the control record (ScannerRow's constructor).
		row.getSource().setContractData(((ScannerRecord) row.record()).getContractDetails());
		// The receiving screen reads the contract under this exact extra key.
		intent.putExtra("sab.gt.contractdetails.data", new ContractSelectedParcelable(row.getSource()));
		this.getHostActivity().startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS);
	}

	public class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Any exception from the cast, lookup or navigation is logged and swallowed, so a bad
			// tap leaves the list as it is.
			try {
				ScannerQuotesAdapter scannerQuotesAdapter = (ScannerQuotesAdapter) ScannerQuotesFragment.this.getAdapter();
				ScannerRow row = (ScannerRow) scannerQuotesAdapter.getItem(position);
				// Rows whose source contract is not valid ignore taps.
				if (row.getSource().isValid()) {
					if (row.isExpandable() && !row.isExpanded()) {
						if (row.isExpanded()) {
							scannerQuotesAdapter.resetRowState();
							ScannerQuotesFragment.this.host.getListView().postInvalidate();
						} else {
							// The old expansion is reset and a redraw is posted before the tapped
							// row is expanded.
							scannerQuotesAdapter.resetRowState();
							ScannerQuotesFragment.this.host.getListView().postInvalidate();
							scannerQuotesAdapter.toggleRow(position);
						}
					} else {
						// Expanded and non-expandable rows open the details screen instead.
						startContractDetails(row);
					}
				}
			} catch (Exception e) {
				MessageUtils.logException(e);
			}

		}
	}
}
