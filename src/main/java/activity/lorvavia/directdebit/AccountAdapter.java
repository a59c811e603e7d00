package activity.lorvavia.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.directdebit.DirectDebitAccount;
import app.shared.ui.SelectionAdapter;

/**
 * The accounts of the direct debit configuration screen: one row per account with its title; a
 * click selects it (single choice) and goes to the item click listener (the screen opens the
 * account's settings).
 */
public class AccountAdapter extends SelectionAdapter<DirectDebitAccount> {
    private final LayoutInflater inflater;
    private DirectDebitAccount[] accounts;

    public AccountAdapter(Context context) {
        this(context, new DirectDebitAccount[0]);
    }

    public AccountAdapter(Context context, DirectDebitAccount[] accounts) {
        super(0, 1);
        this.inflater = LayoutInflater.from(context);
        this.accounts = accounts;
    }

    public void setAccountArray(DirectDebitAccount[] accounts) {
        this.accounts = accounts != null ? accounts : new DirectDebitAccount[0];
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(DirectDebitAccount item) {
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i] == item) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public DirectDebitAccount getItemAt(int position) {
        return accounts[position];
    }

    @Override
    public int getItemCount() {
        return accounts.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectionViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(accounts[position].getTitle());
    }
}
