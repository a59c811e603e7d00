/*
 * Supplies a selectable RecyclerView list with one row for each KeyCallbackError value, each
 * wrapped in a LorvaViaErrorDescriber. Each row inflates a layout with a name view and a
 * description view. Binding lets SelectionAdapter apply the selected state first, then fills in
 * the error's enum name and its description. Positions equal enum ordinals because the items array
 * is filled in values() order, and getItemPosition, getItemAt and errorIndex all rely on that.
 */
package lorvavia.ui;

import AlvoVik.KeyCallbackError;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaErrorDescriber;
import app.shared.ui.SelectionAdapter;

public class LorvaViaErrorsAdapter extends SelectionAdapter {
	/**
	 * Indexed by enum ordinal: slot i holds the describer for values()[i].
	 */
	private final LorvaViaErrorDescriber[] items;
	private final LayoutInflater inflater;

	public static class ErrorViewHolder extends SelectionViewHolder {
		private final TextView nameView;
		private final TextView descriptionView;
		
		public ErrorViewHolder(View v, SelectionAdapter adapter) {
			super(v, adapter);
			nameView = (TextView) v.findViewById(R.id.nameTextView);
			descriptionView = (TextView) v.findViewById(R.id.descriptionTextView);

		}
	}

	public LorvaViaErrorsAdapter(Context context) {
		super(0, 0);
		KeyCallbackError[] allErrors = KeyCallbackError.values();
		items = new LorvaViaErrorDescriber[allErrors.length];
		for(int idx = 0; idx < allErrors.length; idx++) {
			final LorvaViaErrorDescriber item = new LorvaViaErrorDescriber(allErrors[idx]);
			items[idx] = item;
		}
		inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemPosition(Object item) {
		// Casts without a check, so any item that is not a LorvaViaErrorDescriber throws
		// ClassCastException; null maps to -1.
		return errorIndex((LorvaViaErrorDescriber) item);
	}
	
	@Override
	public LorvaViaErrorDescriber getItemAt(int position) {
		return items[position];
	}
	
	@Override
	public int getItemCount() {
		return items.length;
	}

	public int errorIndex(LorvaViaErrorDescriber errorDescriber) {
		// The ordinal is the array index because items follows values() order; for example, the
		// third constant gives position 2.
		return errorDescriber == null ? -1 : errorDescriber.getError().ordinal();
	}

	public void bindErrorView(ErrorViewHolder actionMapViewHolder, 
					int position) {
		// The selection state is bound before the text so the row reflects the adapter's current
		// selection.
		super.bindSelectedState(actionMapViewHolder, position);
		LorvaViaErrorDescriber item = items[position];
		actionMapViewHolder.nameView.setText(item.getError().name());
		actionMapViewHolder.descriptionView.setText(item.getDescription());
	}
	
	@Override
	public ErrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the item view to the parent itself.
		View view = inflater.inflate(R.layout.lorvavia_errors_recycler_view_item,
						parent, false);
		return new ErrorViewHolder(view, this);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only creates ErrorViewHolder instances.
		bindErrorView((ErrorViewHolder) holder, position);
	}
}
