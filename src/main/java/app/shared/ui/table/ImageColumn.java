/*
 * A column whose cells each hold a button driven by ContractClarificationUILogic. For each
 * ImageItem row, the binder gets the item's listener and a one-item list holding its image key.
 * The button is found by ViewIds.NEWS_BUTTON, the same id the binder is created with.
 */
package app.shared.ui.table;

import android.view.View;

import app.contract.clarification.ContractClarificationUILogic;
import crypto.ContractClarificationOrigin;
import res.ViewIds;
import app.tablemodel.ListItem;

public class ImageColumn extends Column {

    @Override
    public ColumnBase createCell(View view) {
        return new ImageCell(view);
    }

    public interface ImageItem {
        ContractClarificationUILogic.VisibilityListener getImage();

        String getImageKey();
    }

    public static class ImageCell extends ColumnBase {
        public final View imageButton;
        public final ContractClarificationUILogic imageBinder;

        public ImageCell(View view) {
            super(view);
            final int viewId = ViewIds.NEWS_BUTTON;
            imageButton = view.findViewById(viewId);
            imageBinder = new ContractClarificationUILogic(view, viewId);
        }

        @Override
        public View getAdditionalView(View view, ListItem item) {
            // Returns the button whatever view and item are passed.
            return imageButton;
        }

        @Override
        public void updateValue(ListItem item) {
            // Rows that are not ImageItems leave the binder with its previous listener and
            // content.
            if (item instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) item;
                imageBinder.setListener(imageItem.getImage());
                imageBinder.showClarifications(ListWrap.asList(imageItem.getImageKey()), ContractClarificationOrigin.POSITION_LIST);
            }
        }
    }
}
