/*
 * Row layout that, once inflated, shows its INFO_BUTTON child with the info icon and, when
 * getDialogId is non-zero, makes a click show that dialog on DialogFactory's current activity.
 * Subclasses only pick the dialog id; a zero id leaves the icon visible but without a listener.
 */
package sab.gt.shared.activity.config;

import app.config.DialogFactory;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import res.Drawables;
import res.ViewIds;

public abstract class DialogTriggerRelativeLayout extends RelativeLayout{

    public DialogTriggerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract int getDialogId();

    public final void onHelpClicked(View view) {
        final Activity currentActivity = DialogFactory.getCurrentActivity();
        // With no current activity the click does nothing.
        if (currentActivity!=null){
            currentActivity.showDialog(getDialogId());
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        final ImageView imageView = (ImageView) findViewById(ViewIds.INFO_BUTTON);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(Drawables.INFO_ICON);

            if (getDialogId() != 0) {
                imageView.setOnClickListener(view -> DialogTriggerRelativeLayout.this.onHelpClicked(view));
            }
        }
    }
}
