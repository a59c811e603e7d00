/*
 * Binds one scanner row into a name line, a detail line, a leading icon and a divider, choosing
 * colours, gravity and which line is shown from the row's kind. Row text always comes from the
 * shared CellValueSource; the two TextRowHolder cells supply only their views and text sizes.
 * Theme colours and both icon drawables are resolved once in the constructor, so each bind only
 * reassigns them.
 */
package app.scanner2;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import app.shared.ui.table.CellHolder;
import app.shared.ui.table.CellValueSource;
import app.shared.ui.table.TextRowHolder;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import app.compat.AndroidResources;
import res.ColorIds;
import res.Drawables;
import res.ViewIds;

public class ScannerRowHolder extends CellHolder {
    public final ImageView secondaryIcon;
    public final ImageView icon;
    public final int defaultColor;
    public final int mutedColor;
    public final CellValueSource textProvider;
    public final TextRowHolder nameCell;
    public final TextRowHolder detailCell;
    public final View divider;
    public final int contentWidth;
    public final int accentColor;
    public Drawable checkedIcon;
    public Drawable uncheckedIcon;

    public ScannerRowHolder(View itemView, CellValueSource textProvider, int percentWidth) {
        super(itemView);

        // The width is doubled after the percentage is taken: at 1080 pixels and 90 percent, 1080
        // * 90 / 100 = 972, and times 2 gives 1944.
        contentWidth = BaseUIUtil.getDisplayMetricsFor(itemView.getContext()).widthPixels * percentWidth / 100 * 2;
        this.textProvider = textProvider;
        nameCell = new TextRowHolder(itemView, ViewIds.itemText) {
            @Override
            public String getValue(ListItem item) {
                return null;
            }
        };
        detailCell = new TextRowHolder(itemView, ViewIds.detailText) {
            @Override
            public String getValue(ListItem item) {
                return null;
            }
        };
        icon = (ImageView) itemView.findViewById(ViewIds.icon);
        secondaryIcon = (ImageView) itemView.findViewById(ViewIds.secondaryIcon);
        accentColor = BaseUIUtil.getThemeColor(itemView.getContext(), ColorIds.accentTextColor);
        defaultColor = BaseUIUtil.getThemeColor(itemView.getContext(), ColorIds.defaultTextColor);
        mutedColor = BaseUIUtil.getThemeColor(itemView.getContext(), ColorIds.mutedTextColor);
        checkedIcon = AndroidResources.getDrawable(Drawables.checkedIcon);
        uncheckedIcon = AndroidResources.getDrawable(Drawables.uncheckedIcon);
        divider = itemView.findViewById(ViewIds.divider);
    }

    private String resolveText(ListItem item) {
        return textProvider.getValue(item);
    }

    @Override
    public void updateValue(ListItem item) {
        String value;
        ScannerRow scannerRow = (ScannerRow) item;
        TextRowHolder primaryHolder = nameCell;
        // Visibility, text size and the divider are reset first, because a recycled holder may
        // still carry the state of a row of another kind.
        primaryHolder.getValueView().setVisibility(View.VISIBLE);
        value = resolveText(item);
        primaryHolder.getValueView().getPaint().setTextSize(primaryHolder.getInitialTextSize());
        divider.setVisibility(View.GONE);
        // A kind outside 0 to 4 skips every case and keeps the reset state.
        switch (scannerRow.getKind()) {
            case 0:
                detailCell.getValueView().setVisibility(View.GONE);
                primaryHolder.getValueView().setTextColor(defaultColor);
                primaryHolder.getValueView().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            // Kinds 1 and 2 show the value in the detail line in the accent colour and hide the
            // name line; only kind 2 also shows the divider.
            case 1:
            case 2:
                if (scannerRow.getKind() == 2) {
                    divider.setVisibility(View.VISIBLE);
                }
                detailCell.getValueView().setVisibility(View.VISIBLE);
                primaryHolder.getValueView().setVisibility(View.GONE);
                detailCell.getValueView().setTextColor(accentColor);
                detailCell.getValueView().setText(value);
                detailCell.getValueView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            // Kinds 3 and 4 centre the name line in the muted colour.
            case 3:
            case 4:
                detailCell.getValueView().setVisibility(View.GONE);
                primaryHolder.getValueView().setTextColor(mutedColor);
                primaryHolder.getValueView().setGravity(Gravity.CENTER);
                break;
        }

        // This runs for every kind, including 1 and 2, where the name line is hidden.
        BaseUIUtil.setTextAutoSize(primaryHolder.getValueView(), value, contentWidth);
        primaryHolder.getValueView().setText(value);

        // Selected rows hide the icon. Other rows show the checked drawable for blob rows and the
        // unchecked one otherwise.
        if (item.isSelected()) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            Drawable checkedDrawable = checkedIcon;
            Drawable drawable2 = uncheckedIcon;
            Drawable drawable = scannerRow.isBlob() ? checkedDrawable : drawable2;
            icon.setImageDrawable(drawable);
        }
        // The secondary icon is hidden on every bind.
        secondaryIcon.setVisibility(View.GONE);
    }

}
