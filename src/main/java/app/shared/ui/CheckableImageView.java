/*
 * Image view that carries a checked flag. When checked, it adds the state_checked drawable state
 * so state-list drawables can show a checked look. It also reports itself to accessibility
 * services as checkable, with its current state. setChecked and toggle are the only ways to change
 * the flag, and each real change refreshes the drawable state.
 */
package app.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class CheckableImageView extends AppCompatImageView implements Checkable {
    private static final int[] DRAWABLE_STATE_CHECKED = new int[]{android.R.attr.state_checked};
    private boolean mChecked;

    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        // Uses the AppCompat image-button style attribute as the default, so the view is styled
        // like an ImageButton unless the layout overrides it.
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The delegate reads isChecked each time an event or node is built, so it never reports a
        // stale state.
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setChecked(CheckableImageView.this.isChecked());
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(CheckableImageView.this.isChecked());
            }
        });
    }

    @Override
    public boolean isChecked() {
        return this.mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        if (this.mChecked) {
            // Asks the parent for extraSpace plus one slot, then fills that slot with
            // state_checked. Without the extra slot the merge would have no room.
            return View.mergeDrawableStates(super.onCreateDrawableState(DRAWABLE_STATE_CHECKED.length + extraSpace), DRAWABLE_STATE_CHECKED);
        }
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.mChecked != checked) {
            this.mChecked = checked;
            refreshDrawableState();
            // Services pick up the new state.
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
    }

    @Override
    public void toggle() {
        setChecked(!this.mChecked);
    }
}
