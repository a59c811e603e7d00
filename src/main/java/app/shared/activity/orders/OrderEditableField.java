/*
 * Binds an order field to a text input plus optional icon, start and end views, and switches it
 * between a display mode and an edit mode. The constructor resolves the views, strips the input's
 * background and padding, and prepares the popup editor taken from the binder. Values pass through
 * applyValueAndNotify, which stores the value, notifies the listener on a real change and pushes
 * formatted text to the input. updateVisibility swaps the views when editing starts or ends. The
 * nested factory supplies an edit controller whose host callbacks route saves, restores and
 * highlight resets back into the field.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderRules;

import app.compat.AndroidResources;
import app.shared.ui.component.EnhancedEditText;
import app.shared.util.BaseUIUtil;

import res.ColorRes;

import text.CoreUtils;

/**
 * Base class for editable order fields.
 */
public abstract class OrderEditableField<T> extends OrderEntryBase {
    /**
     * A fixed inset of 20 on each side, returned by getSlopRect to the edit controller. It is one
     * shared mutable instance, so no caller may change it.
     */
    private static final Rect TOUCH_SLOP_RECT = new Rect(-20, -20, 20, 20);
    protected final EditText editText;
    protected final View iconView;
    protected final View secondaryView;
    protected final View tertiaryView;
    /**
     * Set by setHighlighted; while it is true, the press and release runnables keep re-posting
     * each other so the icon blinks.
     */
    protected boolean highlighted = false;
    /**
     * Initialized after the super constructor and before the constructor body, so prepare and
     * setupListeners below can use it. The cast requires the binder's popup to be an
     * EditFieldController.
     */
    protected EditFieldController editor = (EditFieldController) this.getBinder().getPopup();
    /**
     * Presses the icon and schedules the release 1000 ms later; the release re-posts the press
     * after 500 ms while highlighted, giving a 1500 ms cycle that stops at the first release after
     * highlighted turns false.
     */
    private Runnable pressRunnable = new Runnable() {
        public void run() {
            iconView.setPressed(true);
            iconView.postOnAnimationDelayed(releaseRunnable, 1000L);
        }
    };
    private Runnable releaseRunnable = new Runnable() {
        public void run() {
            iconView.setPressed(false);
            if (highlighted) {
                iconView.postOnAnimationDelayed(pressRunnable, 500L);
            }

        }
    };
    /**
     * Optional; every use checks it for null first.
     */
    private OrderFieldListener listener2;
    /**
     * Ripple color read once by reflection and cached, then restored when the highlight is turned
     * off.
     */
    private ColorStateList rippleColor;
    private final OrderEntryDataHolder dataHolder;

    public OrderEditableField(OrderEntryDataHolder dataHolder, Activity activity, List items, View rootView, int fieldId, int labelId, int hintId, int iconId, int startActionId, int endActionId, ValueChangeListener listener) {
        // fieldId becomes the builder's label id and labelId its title id.
        super((new OrderViewBuilder()).setActivity(activity).setItems(items).setView(rootView).setLabelId(fieldId).setTitleId(labelId).setListener(listener));
        this.dataHolder = dataHolder;
        // A view is looked up only when CoreUtils.isZeroOrMaxInt rejects the id; otherwise the field
        // stays null.
        this.iconView = !CoreUtils.isZeroOrMaxInt(hintId) ? rootView.findViewById(hintId) : null;
        this.editText = !CoreUtils.isZeroOrMaxInt(iconId) ? (EditText) rootView.findViewById(iconId) : null;
        this.secondaryView = !CoreUtils.isZeroOrMaxInt(startActionId) ? rootView.findViewById(startActionId) : null;
        this.tertiaryView = !CoreUtils.isZeroOrMaxInt(endActionId) ? rootView.findViewById(endActionId) : null;
        // editText is used without a null
        // check, so iconId must resolve to an EditText.
        this.editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        this.editText.setBackgroundDrawable((Drawable) null);
        this.editText.setPadding(0, 0, 0, 0);
        this.editor.prepare();
        // When the field has an icon view, the row's content view starts out hidden.
        if (this.iconView != null) {
            this.hideFallbackView();
        }

        this.editor.setupListeners();
        if (this.editText instanceof EnhancedEditText) {
            ((EnhancedEditText) this.editText).onBackPressedCallback(new Runnable() {
                public void run() {
                    editor.disableKeyboardHide();
                    getSecondaryView().requestFocus();
                }
            });
        }

    }

    public OrderEntryView createViewBinder(OrderViewBuilder builder) {
        return new OrderEditableField.OrderEditorFactory(this, builder);
    }

    /** Sets the value as a user change: listeners hear of a real change, the text is refreshed. */
    public void setFieldValue(Object value) {
        applyValueAndNotify(value);
    }

    /** Id of the field's view; the wheel fields name it, other fields keep the row id. */
    public int getFieldViewId() {
        return super.getLayoutResId();
    }

    /**
     * Defers to getFieldViewId so subclasses override only that method; the base returns the
     * superclass's layout id.
     */
    @Override
    public int getLayoutResId() {
        return getFieldViewId();
    }

    /** The current value, typed as the field's value type. */
    @SuppressWarnings("unchecked")
    @Override
    public T getCurrentValue() {
        // The cast is unchecked, so a stored value of another type fails only where the caller
        // uses it as T.
        return (T) super.getCurrentValue();
    }

    public String getInfoText() {
        // Info text from the order rules wins when it is non-empty; otherwise the field's own
        // subtitle is used.
        OrderRulesResponse response = this.getRules();
        String text = null;
        OrderRules rules;
        // A null response or null rules leave text null, which falls through to the subtitle.
        if (response != null) {
            rules = response.getOrderRules();
        } else {
            rules = null;
        }
        if (rules != null) {
            text = rules.getInfoText();
        }
        if (CoreUtils.isNotEmpty(text)) {
            return text;
        }
        return getSubtitle();
    }

    public boolean clearValue() {
        // Returns true here, so setEditMode in the factory's controller goes ahead after the
        // clear.
        this.setValue((Object) null);
        return true;
    }

    public OrderEntryDataHolder getDataHolder() {
        return this.dataHolder;
    }

    public abstract void onEditAction(Activity activity, View view);

    public Object getSelectedValue() {
        if (this.getInputView().hasFocus()) {
            this.parseValue(this.readInputText());
        }

        return this.getCurrentValue();
    }

    public void updateVisibility(boolean editing) {
        // Editing hides the inline text, the side views and the icon; leaving edit mode shows them
        // again.
        if (this.editText != null) {
            this.editText.setVisibility(editing ? View.GONE : View.VISIBLE);
        }
        setSecondaryVisibility(editing);
        if (this.iconView != null) {
            // With an icon present, the content view is hidden on every call, whatever the editing
            // state.
            this.hideFallbackView();
            this.setIconVisible(editing);
            if (this.editor != null) {
                this.editor.onEditingChanged(editing);
            }
        }
        // In this class getEditModeView returns editText, so this block only acts when a subclass
        // supplies a different edit view, which is then shown while editing.
        View contentView = getEditModeView();
        if (contentView != null && contentView != this.editText) {
            contentView.setVisibility(editing ? View.VISIBLE : View.GONE);
        }
    }

    public abstract void setEditing(boolean editing);

    /** The text field the value is typed into while editing. */
    public EditText getEditModeView() {
        return editText;
    }

    /** The field's text changed size: its row is laid out again. */
    public void refreshLayout() {
        View content = getContentView();
        if (content != null) {
            content.requestLayout();
        }
    }

    public void refreshText() {
        this.refreshDisplay(this.isValueAllowed(this.getSelectedValue()));
    }

    public boolean isEditingSupported() {
        return false;
    }

    /**
     * Shows the formatted selected value, or a single space when hasValue is false.
     */
    public void refreshDisplay(boolean hasValue) {
        if (this.getInputView() != null) {
            String text = hasValue ? this.formatValue2(this.getSelectedValue()) : " ";
            this.getInputView().setText(text);
        }

        this.refreshLayout();
    }

    public String formatValue2(Object value) {
        return this.formatValue(value);
    }

    /**
     * previous is read before setValue so the comparison sees the old value. For example, setting
     * 5 over 5 skips setActive, refresh and notification, while setting 5 over null runs all
     * three. The display text is rewritten either way. On a real change the listener must be
     * non-null, and an ExtendedValueChangeListener also receives the previous value.
     */
    public void applyValueAndNotify(Object value) {
        Object previous = this.getCurrentValue();
        this.setValue(value);
        if (!CoreUtils.objectsEqual(value, previous)) {
            this.setActive(true);
            this.onRefresh();
            ValueChangeListener listener = this.getListener();
            if (listener instanceof ExtendedValueChangeListener) {
                ((ExtendedValueChangeListener) listener).onValueChangeDetailed(this, value, previous);
            } else {
                listener.onValueChange(this, value);
            }
        }

        // A value rejected by isValueAllowed shows as a single space.
        String text = this.isValueAllowed(value) ? this.formatValue2(value) : " ";
        this.setDisplayText(text);
    }

    public abstract void onTextCommitted(String text);

    public Button getButton() {
        return (Button) this.getContentView();
    }

    public void onRefresh() {
        super.onRefresh();
        // Bold marks the active selection on the edit text, or on the button when there is no edit
        // text.
        BaseUIUtil.setBoldStyle(this.editText == null ? this.getButton() : this.editText, this.isActiveSelected());
    }

    public void onFieldRefresh() {
    }

    public void refreshView() {
        super.refreshView();
        // Passes the inverse of shouldShowPlaceholder, so the views switch to editing when the
        // field is in edit mode or its visible flag is cleared.
        this.updateVisibility(!this.shouldShowPlaceholder());
    }

    public String readInputText() {
        // Reads the edit-mode view in edit mode, otherwise the input, otherwise the button. It
        // returns null only when neither the input nor the button exists.
        if (this.isEditMode()) {
            return this.getEditModeView().getText().toString();
        } else {
            EditText input = this.getInputView();
            if (input != null) {
                return input.getText().toString();
            } else {
                return this.getButton() != null ? this.getButton().getText().toString() : null;
            }
        }
    }

    public void resetHighlight() {
        this.setHighlighted(false);
    }

    public void setIconVisible(boolean visible) {
        // The icon shows when the argument is false and hides when it is true.
        BaseUIUtil.setVisibleOrGone(this.iconView, !visible);
    }

    public void hideFallbackView() {
        View contentView = this.getContentView();
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }

    }

    public void setSecondaryVisibility(boolean visible) {
        if (this.secondaryView != null) {
            this.secondaryView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (this.tertiaryView != null) {
            this.tertiaryView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

    }

    public void setListener(OrderFieldListener listener) {
        this.listener2 = listener;
    }

    public void setDisplayText(String value) {
        if (this.editText != null) {
            this.editText.setText(value);
        }

        // refreshText then rewrites getInputView from the selected value. In this class that view
        // is editText, so the input ends up showing the formatted selected value.
        this.refreshText();
    }

    public void setSideViewsVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(this.tertiaryView, visible);
        BaseUIUtil.setVisibleOrGone(this.secondaryView, visible);
    }

    /**
     * Does nothing when the state is unchanged. Only the first RippleDrawable layer of the icon's
     * LayerDrawable background is recolored. If reflection fails, rippleColor stays null, the
     * ripple is left alone and the lookup is retried on the next change. iconView must be non-null
     * here.
     */
    public void setHighlighted(boolean highlight) {
        if (this.highlighted != highlight) {
            this.highlighted = highlight;
            Drawable drawable = this.iconView.getBackground();
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layers = (LayerDrawable) drawable;

                for (int i = 0; i < layers.getNumberOfLayers(); ++i) {
                    Drawable item = layers.getDrawable(i);
                    if (item instanceof RippleDrawable) {
                        if (this.rippleColor == null) {
                            Drawable.ConstantState constantState = item.getConstantState();

                            try {
                                // The ripple's original color is not exposed, so it is read from its state
                                Field colorField = constantState.getClass().getDeclaredField("mColor");
                                colorField.setAccessible(true);
                                this.rippleColor = (ColorStateList) colorField.get(constantState);
                            } catch (IllegalAccessException | NoSuchFieldException e) {
                            }
                        }

                        if (this.rippleColor != null) {
                            // An empty state set matches every state, so the highlight color
                            // applies whether the ripple is pressed, focused or idle.
                            ColorStateList color = highlight ? new ColorStateList(new int[][]{new int[0]}, new int[]{AndroidResources.getColor(ColorRes.J)}) : this.rippleColor;
                            ((RippleDrawable) item).setColor(color);
                        }
                        break;
                    }
                }
            }

            // Pending press and release posts are removed before restarting so repeated highlights
            // never stack two blink loops. Turning the highlight off only lets releaseRunnable
            // stop re-posting.
            if (highlight) {
                this.iconView.clearAnimation();
                this.iconView.removeCallbacks(this.pressRunnable);
                this.iconView.removeCallbacks(this.releaseRunnable);
                this.iconView.postOnAnimation(this.pressRunnable);
            }
        }

    }

    public boolean shouldShowPlaceholder() {
        return !this.isEditMode() && this.isVisibleFlag();
    }

    public EditText getInputView() {
        return this.editText;
    }

    @Override
    public OrderRulesResponse getRules() {
        // Read on each call from the data holder's order context, so getInfoText reflects the
        // rules held at that moment.
        return this.dataHolder.getOrderContext().getRulesResponse();
    }

    public boolean hasValue(Object value) {
        // Only null counts as no value; applyToEditView uses this to choose between the formatted
        // text and an empty string.
        return value != null;
    }

    public boolean hasPendingChange() {
        return false;
    }

    /**
     * Inner class so its controller can reach the field's state; getValue builds a new
     * EditFieldController on each call.
     */
    public class OrderEditorFactory extends OrderEntryView {
        public OrderEditorFactory(OrderEditableField field, OrderViewBuilder builder) {
            super(field, builder);
        }

        public void onDismiss() {
            OrderEditableField.this.onFieldRefresh();
        }

        public BaseFieldController getValue() {
            OrderEditorCallbacks callbacks = new OrderEditorCallbacks(this);
            return new EditFieldController(callbacks) {
                // Focus moves to the view first. If the selected value is not allowed, it is
                // cleared and edit mode is entered only when clearValue reports success. The
                // edit-mode listener is told in every case.
                public void setEditMode(boolean editMode) {
                    OrderEditorFactory.this.requestFocusOnView();
                    if (!OrderEditableField.this.isValueAllowed(OrderEditableField.this.getSelectedValue())) {
                        if (OrderEditableField.this.clearValue()) {
                            super.setEditMode(editMode);
                        }
                    } else {
                        super.setEditMode(editMode);
                    }

                    if (OrderEditableField.this.listener2 != null) {
                        OrderEditableField.this.listener2.onEditModeChanged();
                    }

                }

                // Starting an edit focuses the view, hands off to the subclass's onEditAction,
                // then tells the listener.
                public void attachView(Activity activity, View viewElem) {
                    OrderEditorFactory.this.requestFocusOnView();
                    OrderEditableField.this.onEditAction(activity, viewElem);
                    if (OrderEditableField.this.listener2 != null) {
                        OrderEditableField.this.listener2.onEditStarted();
                    }

                }
            };
        }
    }

    public void applyToView(Object value) {
        // The same text goes to the button, if there is one, and through setDisplayText. getButton
        // casts the content view, so that view must be a Button when present.
        String text = this.isValueAllowed(value) ? this.formatValue2(value) : " ";
        TextView button = this.getButton();
        if (button != null) {
            button.setText(text);
        }

        this.setDisplayText(text);
    }

    public void setVisibleFlag(boolean show) {
        // The edit views are recomputed after the flag changes because shouldShowPlaceholder reads
        // it.
        super.setVisibleFlag(show);
        this.updateVisibility(!this.shouldShowPlaceholder());
    }

    public void applyToEditView(Object value) {
        // The edit text gets the trimmed formatted value, or an empty string for null, so editing
        // starts without padding or the single-space placeholder.
        this.getEditModeView().setText(this.hasValue(value) ? this.formatValue2(value).trim() : "");
    }

    /**
     * Host side of the edit controller: it exposes the field's views and routes save, restore,
     * finish and highlight reset back into the field.
     */
    public class OrderEditorCallbacks extends OrderEntryView.ViewCallbacks implements EditFieldController.EditFieldHost {
        public OrderEditorCallbacks(OrderEntryView parent) {
            super(parent);
        }

        public View getAnchorView() {
            return OrderEditableField.this.iconView;
        }

        public Rect getSlopRect() {
            return TOUCH_SLOP_RECT;
        }

        public View getStartView() {
            return OrderEditableField.this.secondaryView;
        }

        public void saveText(String text) {
            OrderEditableField.this.onTextCommitted(text);
        }

        public void finishEditing() {
            OrderEditableField.this.refreshText();
        }

        public View getHintView() {
            return OrderEditableField.this.getSecondaryView();
        }

        /**
         * Commits the text like saveText, then also notifies the field listener.
         */
        public void updateValue(String text) {
            this.saveText(text);
            if (OrderEditableField.this.listener2 != null) {
                OrderEditableField.this.listener2.onValueUpdated();
            }

        }

        public void resetHighlightAction() {
            OrderEditableField.this.resetHighlight();
        }

        public void setEditing(boolean editing) {
            OrderEditableField.this.setEditing(editing);
        }

        public void restoreText(String text) {
            OrderEditableField.this.setDisplayText(text);
        }

        public EditText getEditText() {
            return OrderEditableField.this.editText;
        }

        /**
         * Uses getCurrentValue directly, bypassing the focus-dependent parse in getSelectedValue.
         */
        public String getCurrentText() {
            return OrderEditableField.this.formatValue(OrderEditableField.this.getCurrentValue());
        }

        public View getEndView() {
            return OrderEditableField.this.tertiaryView;
        }
    }

    /**
     * Edit notifications; the listener is set through setListener and is optional.
     */
    public interface OrderFieldListener {
        void onValueUpdated();

        void onEditStarted();

        void onEditModeChanged();
    }
}
