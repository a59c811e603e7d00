package activity.lorvavia.directdebit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.compat.AndroidResources;
import app.directdebit.BaseTransaction;
import app.directdebit.DirectDebitAccount;
import app.directdebit.DirectDebitCountItem;
import app.directdebit.DirectDebitFlagItem;
import app.directdebit.DirectDebitItem;
import app.shared.ui.TreeAdapter;
import app.shared.util.BaseUIUtil;
import sab.gt.app.R;

/**
 * The direct debit requests tree: accounts, their requests and deposit checks (a request expands
 * to its status message), the configure row and the show-more row. Each row shows its item's own
 * texts in a two-line row; the configure row can be swiped away unless the update is required
 * (the action listener hears it).
 */
public class RequestAdapter extends TreeAdapter {

    /** The configure row was dismissed. */
    public interface RequestActionListener {
        void onAction();
    }

    private final LayoutInflater inflater;
    private RequestActionListener actionListener;

    public RequestAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setActionListener(RequestActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return ((DirectDebitItem) getItemAt(position)).getViewType();
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    /** Removes the configure row and tells the listener. */
    final void dismissAt(int position) {
        if (position >= 0 && position < getItemCount()) {
            removeItem(position);
            if (actionListener != null) {
                actionListener.onAction();
            }
        }
    }

    final class RowHolder extends BindableViewHolder {
        private final TextView title;
        private final TextView details;
        private Object item;

        RowHolder(View view) {
            super(view, RequestAdapter.this);
            title = view.findViewById(android.R.id.text1);
            details = view.findViewById(android.R.id.text2);
        }

        @Override
        public void bind(Object item) {
            this.item = item;
            CharSequence first = null;
            CharSequence second = null;
            if (item instanceof DirectDebitAccount) {
                first = ((DirectDebitAccount) item).getTitle();
            } else if (item instanceof BaseTransaction) {
                BaseTransaction transaction = (BaseTransaction) item;
                int positive = BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.positive);
                int negative = BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.negative);
                int secondary = BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.secondary_text);
                first = transaction.getAmountText(positive, secondary);
                second = new android.text.SpannableStringBuilder(transaction.getReferenceSpan(secondary)).append("  ")
                        .append(transaction.getStatusDisplay(negative, secondary)).append("  ")
                        .append(transaction.getFormattedDate());
            } else if (item instanceof BaseTransaction.TransactionStatus2) {
                first = ((BaseTransaction.TransactionStatus2) item).getMessage();
            } else if (item instanceof DirectDebitFlagItem) {
                first = AndroidResources.getString(((DirectDebitFlagItem) item).isFlagged()
                        ? R.string.LORVAVIA_DIRECTDEBIT_UPDATE_REQUIRED_DESC : R.string.LORVAVIA_DIRECTDEBIT_UPDATE_POSSIBLE_DESC2);
            } else if (item instanceof DirectDebitCountItem) {
                first = String.valueOf(((DirectDebitCountItem) item).getCount());
            } else {
                // the show-more row (DirectDebitEmptyItem): loads a longer list
                first = AndroidResources.getString(R.string.SHOW_MORE);
            }
            title.setText(first);
            details.setText(second);
            details.setVisibility(second != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getDragFlags() {
            // Only a configure row whose update is not required can be swiped away.
            boolean dismissable = item instanceof DirectDebitFlagItem && !((DirectDebitFlagItem) item).isFlagged();
            return dismissable ? ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END) : 0;
        }

        @Override
        public void onSwipedAt(int direction) {
            dismissAt(getAdapterPosition());
        }
    }
}
