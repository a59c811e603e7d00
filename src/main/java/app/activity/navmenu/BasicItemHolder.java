package app.activity.navmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.shared.ui.SelectionAdapter;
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
