package sab.gt.impact.portfolio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of the portfolio table that holds the web widget container (the financial-lens widget shown
 * under the positions when the lens is not a tab of its own).
 */
public class WebWidgetViewHolder extends RecyclerView.ViewHolder {

    public WebWidgetViewHolder(View containerView) {
        super(containerView);
    }
}
