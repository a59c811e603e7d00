/*
 * A full-screen, transparent, undimmed dialog that shows a header, body text, an image, a primary
 * button and a close button. The constructor sets up the window, then fills each view through
 * setters that skip views the layout lacks. Button clicks run their action on the owner activity's
 * UI thread, and a missing action cancels the dialog instead.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;

import shared.app.SafeDialog;

public class ImageDialog extends SafeDialog {
    public final ImageView imageView;

    /**
     * Used by both buttons when no action is given.
     */
    public final Runnable cancelAction = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    public ImageDialog(Context context, String header,
                       String body,
                       String primaryText,
                       Drawable image,
                       Runnable buttonAction,
                       Runnable closeAction) {
        super(context);
        // The no-title feature must be requested before setContentView, because the platform
        // rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getLayoutId is overridable and is called during construction, so a subclass override
        // runs before that subclass's own fields are initialised.
        setContentView(getLayoutId());
        Window window = getWindow();
        // The window matches its parent on both axes, with a transparent background and no
        // dimming, so the layout alone draws everything the user sees.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // May be null if the layout has no image view; setImage checks for that case.
        imageView = findViewById(ViewIds.dialogImage);

        // These setters run after imageView is assigned, because setImage reads it.
        setHeaderText(header);
        setBodyText(body);
        setPrimaryLabel(primaryText);
        setPrimaryAction(buttonAction);
        setCloseAction(closeAction);
        setImage(image);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public int getLayoutId() {
        return LayoutIds.imageDialog;
    }

    /**
     * The animation starts each time the dialog is shown. Because a dialog holds a single show
     * listener, this replaces any listener set earlier through setOnShowListener.
     */
    public void startAnimationOnShow(final Animation animation) {
        final ImageDialog dialog = this;
        this.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                dialog.getImageView().startAnimation(animation);
            }
        });
    }

    // Without an action, the close button cancels the dialog
    public void setCloseAction(final Runnable action) {
        // No null check is made here, so the layout must contain the close button. The click uses
        // getOwnerActivity, which must be set by the time the button is clicked.
        findViewById(ViewIds.closeButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOwnerActivity().runOnUiThread(action == null ? cancelAction : action);
                    }
                });
    }

    /**
     * A null image leaves whatever the layout already shows.
     */
    public void setImage(Drawable image) {
        if (image != null && imageView != null)
            imageView.setImageDrawable(image);
    }

    public void setBodyText(String text) {
        TextView textView = findViewById(ViewIds.bodyText);
        if (textView == null)
            return;

        textView.setText(text);
    }

    // Without an action, the primary button cancels the dialog
    public void setPrimaryAction(final Runnable action) {
        // Like setPrimaryLabel, this does nothing when the layout has no primary button.
        Button button = findViewById(ViewIds.primaryButton);
        if (button == null)
            return;

        button
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOwnerActivity().runOnUiThread(action == null ? cancelAction : action);
                    }
                });
    }

    public void setPrimaryLabel(String text) {
        Button button = findViewById(ViewIds.primaryButton);
        if (button == null)
            return;

        button.setText(text);
    }

    public void setHeaderText(String text) {
        TextView view = findViewById(ViewIds.headerText);
        if (view == null)
            return;

        view.setText(text);
    }

}
