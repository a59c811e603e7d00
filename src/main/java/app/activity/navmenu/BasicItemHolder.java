package app.activity.navmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import account.Account;
import app.compat.AndroidResources;
import app.impact.AccountSummaryItem;
import app.shared.ui.SelectionAdapter;
import control.Control;
import sab.gt.app.R;

/**
 * A row of the navigation menu: icon, caption and an optional details line.
 */
public class BasicItemHolder extends SelectionAdapter.SelectionViewHolder {

    public final TextView captionView;
    public final TextView detailsView;
    public final ImageView iconView;

    public BasicItemHolder(LayoutInflater inflater, ViewGroup parent, SelectionAdapter adapter, int layoutRes) {
        this(inflater.inflate(layoutRes, parent, false), adapter);
    }

    private BasicItemHolder(View itemView, SelectionAdapter adapter) {
        super(itemView, adapter);
        captionView = itemView.findViewById(R.id.title);
        detailsView = itemView.findViewById(R.id.details);
        iconView = itemView.findViewById(R.id.icon);
    }

    /** Binds whatever the adapter holds at this position. */
    public void bindValue(Object value) {
        bind((NavMenuItem) value);
    }

    public void bind(NavMenuItem item) {
        NavMenuItemDescriptor descriptor = NavMenuItemsAdapter.descriptorOf(item);
        String caption = descriptor != null ? descriptor.getTitle() : null;
        String details = descriptor != null ? descriptor.getSubtitle() : null;
        Integer icon = descriptor != null ? descriptor.getIconRes() : null;
        // the rows that ImpactNavMenu adds without a descriptor: log out, and the account summary (the current
        // account, with the summary's value once the server sends it)
        if (item.getType() == NavMenuItem.Type.LOG_OUT) {
            caption = AndroidResources.getString(R.string.LOG_OUT);
        } else if (item instanceof AccountSummaryItem) {
            Account account = Control.getInstance().getCurrentAccount();
            caption = account != null ? account.getDisplayName() : AndroidResources.getString(R.string.ACCOUNT);
            details = ((AccountSummaryItem) item).getValueText();
        }
        if (captionView != null) {
            captionView.setText(caption);
        }
        if (detailsView != null) {
            detailsView.setText(details);
            detailsView.setVisibility(details != null ? View.VISIBLE : View.GONE);
        }
        if (iconView != null) {
            if (icon != null && icon != 0) {
                iconView.setImageResource(icon);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }
}
