/*
 * Holds the start date, end date, code and description text views of one contract row and turns a
 * tap anywhere on the row into a position callback. PortfolioAdapter creates each holder with
 * itself as the listener, so a tap reaches it as the row's index in its flat list.
 */
package app.clicks;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import res.ViewIds;

import utils.MessageUtils;

public class ContractHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	public TextView startDateText;
	public TextView endDateText;
	public TextView codeText;
	public TextView descriptionText;
	public ContractHolder.ContractClickListener listener;

	public ContractHolder(RelativeLayout view, ContractHolder.ContractClickListener listener) {
		super(view);
		startDateText = view.findViewById(ViewIds.CONTRACT_START_DATE);
		endDateText = view.findViewById(ViewIds.CONTRACT_END_DATE);
		codeText = view.findViewById(ViewIds.CONTRACT_CODE);
		descriptionText = view.findViewById(ViewIds.CONTRACT_DESCRIPTION);
		this.listener = listener;
		view.setOnClickListener(this);
	}

	public TextView getCodeText() {
		return codeText;
	}

	public TextView getStartDateText() {
		return startDateText;
	}

	public TextView getDescriptionText() {
		return descriptionText;
	}

	public TextView getEndDateText() {
		return endDateText;
	}

	@Override
	public void onClick(View v) {
		// While the adapter's data is changing and the row has not been laid out again, the
		// position is NO_POSITION. Such taps are only logged and never forwarded, so listeners
		// never receive -1.
		int index = getAdapterPosition();
		if (index != RecyclerView.NO_POSITION) {
			listener.onContractClicked(index);
		} else {
			MessageUtils.logWarning("Contract was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
		}
	}

	public interface ContractClickListener {

		void onContractClicked(int position);
	}
}
