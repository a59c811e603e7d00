/*
 * Compound editor made of an EditText and two step buttons, with a focusable PopupWindow list as
 * its drop-down, all fed by one EditorAdapter. Text becomes a selection through applySelection,
 * which asks the adapter's findPosition for a row and rewrites the editor with that row's text.
 * Editor actions, focus loss, getSelection, opening the popup and list clicks all go through it,
 * while the step buttons move selectedPosition by one. selectedPosition and currentText are the
 * shared state. An adapter must be set before selections are applied, and the popup needs
 * windowFrame, which performClick captures before showDropDown runs.
 */
package app.shared.ui.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import res.ColorIds;
import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.StyleableAttrs;
import res.ViewIds;

import app.shared.ui.ClickRepeater;
import app.shared.ui.ExpandedTouchDelegate;

import utils.MessageUtils;

/**
 * T only restricts what setAdapter accepts; the adapter is stored and used as a plain
 * EditorAdapter.
 */
public class TwsSpinnerEditor<T extends TwsSpinnerEditor.EditorAdapter> extends ViewGroup {

    /**
     * Registered on whichever adapter setAdapter installs, so data changes resync the editor text.
     */
    public final DataSetObserver dataObserver = new DataObserver();
    /**
     * Reused by applyTouchDelegate on each layout instead of allocating a new Rect.
     */
    public final Rect hitRect = new Rect();
    // Edges to which the touch area is expanded: 1 top, 2 bottom, 4 left, 8 right
    public int dropGravity;
    /**
     * MATCH_PARENT by default; showDropDown also handles WRAP_CONTENT or a fixed pixel width.
     */
    public int popupWidth;
    /**
     * Defaults to -1, which leaves the computed popup width unchanged when it is applied as a
     * minimum.
     */
    public int popupMinWidth;

    public EditorAdapter adapter;
    public OnSelectionChangedListener selectionListener;
    public EditText editText;

    public ListView listView;
    public PopupWindow popupWindow;

    /**
     * Text of the last resolved row; applySelection compares against it to decide whether the
     * listener must hear about a change.
     */
    public CharSequence currentText;

    /**
     * -1 means no row is selected.
     */
    public int selectedPosition = -1;
    /**
     * When true, text that matches no row stays in the editor and is passed to onArbitraryText
     * instead of being reverted.
     */
    public boolean allowArbitraryText;
    /**
     * Visible display frame captured on the first performClick and reused; the popup's height,
     * position and list offset all derive from it.
     */
    public Rect windowFrame;
    /**
     * Created lazily, the first time the keyboard-hidden callback needs the display height.
     */
    public DisplayMetrics displayMetrics;
    /**
     * Inner area in local coordinates; onLayout shrinks it by each visible button before the
     * EditText gets the rest.
     */
    public final Rect contentRect = new Rect();

    /**
     * leftButton steps by -1 and rightButton by +1; both are laid out at the end edge.
     */
    public View leftButton, rightButton;

    public InputMethodManager inputMethodManager;

    // Constructors
    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        this(context, attrs, ColorIds.spinnerEditorStyle);
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, LayoutIds.spinner_editor_popup, ViewIds.spinner_editor_list);
    }

    /**
     * Inflates the popup layout with no parent, finds its list by id and hands both to initViews,
     * so a subclass can supply a different popup layout and list id.
     */
    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyleAttr, int layoutResId, int listViewId) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupLayout = inflater.inflate(layoutResId, null);
        ListView popupList = popupLayout.findViewById(listViewId);
        initViews(context, attrs, defStyleAttr, popupLayout, popupList);
    }

    // Getters
    public int getListViewTopOffset() {
        // Top of the list content on screen: the frame top plus the popup background's top
        // padding. Needs windowFrame, so it is only valid after performClick.
        Rect padding = new Rect();
        popupWindow.getBackground().getPadding(padding);
        return windowFrame.top + padding.top;
    }

    /**
     * Commits any text still being typed before returning the adapter item, or null with no
     * selection.
     */
    public Object getSelection() {
        return resolveSelectedItem(true);
    }

    /**
     * Returns the live editor content, which may not yet be committed to a selection.
     */
    public Spannable getText() {
        return editText.getText();
    }

    // Setters
    public void setAllowArbitraryText(boolean allow) {
        allowArbitraryText = allow;
    }

    public void setImeOptions(int options) {
        editText.setImeOptions(options);
    }

    public void setOnItemSelectedListener(OnSelectionChangedListener listener) {
        selectionListener = listener;
    }

    /**
     * Swaps the observer from the old adapter to the new one before the list and editor start
     * reading from it.
     */
    public void setAdapter(T newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }

        adapter = newAdapter;
        newAdapter.registerDataSetObserver(dataObserver);

        // An empty adapter leaves no selection and does not touch the editor text.
        selectedPosition = (adapter.getCount() > 0) ? 0 : -1;
        if (selectedPosition != -1) {
            currentText = adapter.getItemText(selectedPosition);
            editText.setText(currentText);
        }
        // The keyboard type comes from the adapter, so each adapter decides what may be typed.
        editText.setInputType(adapter.getInputType());
        listView.setAdapter(adapter);
    }

    // Hooks for subclasses
    public void onPostInit(Context context, AttributeSet attrs, int defStyleAttr, View popupLayout, ListView listView) {
        /* for subclasses */
    }

    /**
     * Called from showDropDown after the popup size is set and just before it is shown.
     */
    public void onPopupShowing() {
        /* for subclasses */
    }

    /**
     * Called only when text matches no row, allowArbitraryText is set and the caller asked for
     * notification.
     */
    public void onArbitraryText(CharSequence text) {
    }

    public PopupWindow getDropDownPopup() {
        return popupWindow;
    }


    // Public methods
    public void setSelection(CharSequence text) {
        // Public entry point: resolves the text, rewrites the editor and notifies the listener if
        // the selection changed.
        applySelection(text, true, true);
    }

    // Overridden methods
    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView(View) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView(View, int, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView(View, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    /**
     * The order matters: each button carves its width off contentRect before the EditText takes
     * what remains. The first button laid out (decrement) takes the outermost slot at the end edge
     * and the increment button sits inside it. The touch delegate is rebuilt because the hit rect
     * changes with the layout.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        contentRect.left = getPaddingLeft();
        contentRect.top = getPaddingTop();
        contentRect.right = right - left - getPaddingRight();
        contentRect.bottom = bottom - top - getPaddingBottom();
        layoutAuxView(leftButton);
        layoutAuxView(rightButton);
        editText.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
        applyTouchDelegate();
    }

    /**
     * Children are measured first so layoutAuxView can use the buttons' measured widths; this
     * view's own size comes from the default ViewGroup measurement.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(widthSpec, heightSpec);
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState below.
        EditorSavedState editorState = (EditorSavedState) state;
        super.onRestoreInstanceState(editorState.getSuperState());

        // Without an adapter the saved text is dropped. Restoring goes through setSelection, so
        // the listener may fire.
        if (adapter != null) {
            setSelection(editorState.text);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        EditorSavedState savedState = new EditorSavedState(superState);
        // Only the text is saved; the EditText has saving disabled, and on restore the text is
        // resolved again through the adapter.
        savedState.text = editText.getText().toString();
        return savedState;
    }

    /**
     * Closes the popup so it is not left open after this view leaves its window.
     */
    @Override
    public void onDetachedFromWindow() {
        popupWindow.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Enabling or disabling also reaches the EditText and both buttons.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    // Helpers
    public final void initViews(Context context, AttributeSet attrs, int defStyleAttr, View popupLayout, ListView popupListView) {
        // Defaults to showing the buttons; the styled attribute below may turn them off.
        boolean showButtons = true;
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Attributes come from the theme, the XML attrs and defStyleAttr; the array is recycled in
        // the finally block even if reading fails.
        TypedArray theTypedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.SpinnerEditor, defStyleAttr, 0);
        try {
            listView = popupListView;
            listView.setClickable(true);
            listView.setOnItemClickListener(new ItemClickListener());

            // The popup is built from the same attrs and default style as this view; being
            // focusable, it takes focus while shown.
            popupWindow = new PopupWindow(context, attrs, defStyleAttr);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(popupLayout);

            showButtons = theTypedArray.getBoolean(StyleableAttrs.SpinnerEditor_showButtons, true);
            popupWidth = theTypedArray.getLayoutDimension(StyleableAttrs.SpinnerEditor_popupWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            popupMinWidth = theTypedArray.getDimensionPixelSize(StyleableAttrs.SpinnerEditor_popupMinWidth, -1);
            // Read as bit flags; in right-to-left layouts the block below swaps the left and right
            // bits, so 5 (top and left) becomes 9 (top and right).
            dropGravity = theTypedArray.getInt(StyleableAttrs.SpinnerEditor_touchExpansion, 0);

            // Swap the left and right expansion in right-to-left layouts
            if (getLayoutDirection() == ViewGroup.LAYOUT_DIRECTION_RTL) {
                // The left and right bits are exchanged; the top and bottom bits keep their values.
                dropGravity = (dropGravity & ~12) | ((dropGravity & 4) << 1) | ((dropGravity & 8) >> 1);
            }
        } finally {
            theTypedArray.recycle();
        }

        // The EditText takes the same attrs with the spinner item style; no id and disabled saving
        // leave its state to this view's EditorSavedState.
        editText = new EditText(context, attrs, android.R.attr.spinnerItemStyle);
        editText.setId(View.NO_ID);
        editText.setSaveEnabled(false);
        editText.setBackground(null);
        // An editor action and loss of focus both commit the typed text as a selection.
        editText.setOnEditorActionListener(this::onEditorAction);
        editText.setOnFocusChangeListener(this::onFocusChanged);
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setFocusableInTouchMode(true);
        editText.setClickable(true);
        editText.setSelectAllOnFocus(true);
        editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        editText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

        // Despite the variable name, this is the width given to each step button.
        int padding = getResources().getDimensionPixelSize(DimenRes.spinner_editor_button_width);

        leftButton = new View(context);
        leftButton.setBackgroundResource(Drawables.spinner_editor_decrement);
        leftButton.setOnClickListener(new StepClickListener(-1));
        leftButton.setOnTouchListener(new ClickRepeater());
        leftButton.setLayoutParams(new LayoutParams(padding, LayoutParams.MATCH_PARENT));

        rightButton = new Button(context);
        rightButton.setBackgroundResource(Drawables.spinner_editor_increment);
        rightButton.setOnClickListener(new StepClickListener(1));
        rightButton.setOnTouchListener(new ClickRepeater());
        rightButton.setLayoutParams(new LayoutParams(padding, LayoutParams.MATCH_PARENT));

        // GONE buttons are skipped by layoutAuxView, so the EditText then fills the whole content
        // area.
        if (!showButtons) {
            leftButton.setVisibility(GONE);
            rightButton.setVisibility(GONE);
        }

        // Index MATCH_PARENT is -1, which appends, giving the order EditText, decrement button,
        // increment button.
        super.addView(editText, LayoutParams.MATCH_PARENT, editText.getLayoutParams());
        super.addView(leftButton, LayoutParams.MATCH_PARENT, leftButton.getLayoutParams());
        super.addView(rightButton, LayoutParams.MATCH_PARENT, rightButton.getLayoutParams());

        // Subclass hook, run only once the popup and every child view exist.
        onPostInit(context, attrs, defStyleAttr, popupLayout, popupListView);
    }

    /**
     * The popup opens only when no OnClickListener handled the click. Keyboard hiding is requested
     * first; its result arrives later, after showDropDown has already shown the popup.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!handled) {
            if (!popupWindow.isShowing()) {
                // The frame is captured once and kept, possibly while the keyboard still covers
                // part of the screen.
                if (windowFrame == null) {
                    windowFrame = new Rect();
                    getWindowVisibleDisplayFrame(windowFrame);
                }

                showPopupAfterKeyboardHide();
                showDropDown();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Does not open anything itself: it asks the keyboard to hide and, if the reply says it was
     * hidden while the popup is showing, grows windowFrame to the full display height and resizes
     * the popup. For example, a frame bottom of 1200 on a 2000-pixel display becomes 2000. The
     * receiver posts to this view's handler.
     */
    public void showPopupAfterKeyboardHide() {
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0, new ResultReceiver(getHandler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == InputMethodManager.RESULT_HIDDEN && popupWindow.isShowing()) {
                    if (displayMetrics == null) {
                        displayMetrics = new DisplayMetrics();
                        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                    }
                    if (windowFrame.bottom < displayMetrics.heightPixels) {
                        windowFrame.bottom = displayMetrics.heightPixels;
                        popupWindow.update(ViewGroup.LayoutParams.MATCH_PARENT, windowFrame.bottom - windowFrame.top);
                    }
                }
            }
        });
    }

    /**
     * Every action commits the text. DONE also clears focus, which commits again through
     * onFocusChanged; that second pass finds nothing changed and does not notify. Returning false
     * lets default IME handling continue.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        setSelection(editText.getText());
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            editText.clearFocus();
        }
        return false;
    }

    /**
     * Leaving the editor commits whatever was typed.
     */
    public void onFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            setSelection(editText.getText());
        }
    }

    /**
     * Applying the background padding here also resets this view's own padding. Instead of every
     * row, it measures up to three rows around the selection plus the first and last rows.
     */
    public final int measureContentWidth() {
        applyBackgroundPadding();
        if (adapter == null) {
            return 0;
        }

        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = 0;
        View viewItem = null;
        int lastType = 0;

        // Example with 10 rows and selection 4: the window is 4 to 6; the first extra pass
        // measures row 0 and resets start to 0, so the second extra pass measures row 9.
        int start = Math.max(0, selectedPosition);
        int end = Math.min(adapter.getCount(), start + 3);
        start = Math.max(0, end - 3);
        int numPreload = end - start;
        int windowSize = end - start;
        if (start > 0) {
            numPreload += 1;
        }
        if (end < adapter.getCount()) {
            numPreload += 1;
        }

        for (int i = 0; i < numPreload; i++) {
            int position = start + i;
            if (i >= windowSize) {
                if (start > 0) {
                    position = start = 0;
                } else {
                    position = adapter.getCount() - 1;
                }
            }
            int type = adapter.getItemViewType(position);
            // A view is reused as convertView only while the view type stays the same.
            if (type != lastType) {
                lastType = type;
                viewItem = null;
            }
            viewItem = adapter.getView(position, viewItem, this);
            if (viewItem.getLayoutParams() == null) {
                viewItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            viewItem.measure(widthSpec, heightSpec);
            width = Math.max(width, viewItem.getMeasuredWidth());
        }

        return width;
    }

    /**
     * In right-to-left layouts the button takes the left edge of contentRect, otherwise the right
     * edge, and that edge moves inward by the button's width.
     */
    public final void layoutAuxView(View child) {
        if (child.getVisibility() == GONE) {
            return;
        }
        if (getLayoutDirection() == ViewGroup.LAYOUT_DIRECTION_RTL) {
            child.layout(contentRect.left, contentRect.top, contentRect.left + child.getMeasuredWidth(), contentRect.top + child.getMeasuredHeight());
            contentRect.left += child.getMeasuredWidth();
        } else {
            child.layout(contentRect.right - child.getMeasuredWidth(), contentRect.top, contentRect.right, contentRect.top + child.getMeasuredHeight());
            contentRect.right -= child.getMeasuredWidth();
        }
    }

    /**
     * With updateText set, focused text is committed first, so the item returned matches what is
     * on screen.
     */
    public Object resolveSelectedItem(boolean updateText) {
        if (updateText && editText.hasFocus()) {
            setSelection(editText.getText());
        }
        return selectedPosition != -1 ? adapter.getItem(selectedPosition) : null;
    }

    /**
     * Resolves text to a row through the adapter. A match rewrites the editor with the row's own
     * text and, if position or text changed, updates state and may notify. Unmatched text is
     * either kept (allowArbitraryText) or rejected, and a rejection puts the current row's text
     * back.
     */
    public void applySelection(CharSequence text, boolean notifyListener, boolean updateEditText) {
        if (adapter == null) {
            MessageUtils.logWarning("Adapter must be set before setSelection(CharSequence) is called on TwsSpinnerEditor");
            return;
        }

        // findPosition can change the adapter's rows, so the position is read and used right away.
        int position = adapter.findPosition(text);
        if (position != -1) {
            CharSequence resolved = adapter.getItemText(position);
            if (updateEditText) {
                editText.setText(resolved);
            }
            // A repeated selection of the same row with the same text does not notify.
            if (selectedPosition != position || !currentText.equals(resolved)) {
                selectedPosition = position;
                currentText = resolved;
                if (notifyListener) {
                    notifyItemSelected();
                }
            }
        } else if (allowArbitraryText) {
            // Unmatched text leaves selectedPosition as it was.
            if (updateEditText) {
                editText.setText(text);
            }
            if (notifyListener) {
                onArbitraryText(text);
            }
        } else {
            MessageUtils.logWarning("Text = \"" + text + "\" can't be selected, because there is not data item for that.");
            // setTextKeepState restores the selected row's text while keeping the editor's cursor
            // state; with no selection the rejected text stays.
            if (selectedPosition != -1 && updateEditText) {
                editText.setTextKeepState(adapter.getItemText(selectedPosition));
            }
        }
    }

    /**
     * Replaces any padding with the background's padding; with no background the padding is left
     * alone.
     */
    public final void applyBackgroundPadding() {
        if (getBackground() != null) {
            Rect rect = new Rect();
            getBackground().getPadding(rect);
            setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * Expands this view's touch area to the parent's edges named in dropGravity, through a
     * delegate set on the parent.
     */
    public final void applyTouchDelegate() {
        View parent = (View) getParent();
        // Flags of 0 clear the parent's touch delegate, whatever set it.
        if (dropGravity == 0) {
            parent.setTouchDelegate(null);
        } else {
            getHitRect(hitRect);
            // An all-zero hit rect means no layout yet, so the delegate is left as it was until
            // the next layout.
            if (hitRect.left == 0 && hitRect.top == 0 && hitRect.right == 0 && hitRect.bottom == 0) {
                return;
            }

            boolean modified = false;
            if ((dropGravity & 4) > 0) {
                hitRect.left = 0;
                modified = true;
            }
            if ((dropGravity & 1) > 0) {
                hitRect.top = 0;
                modified = true;
            }
            if ((dropGravity & 8) > 0) {
                hitRect.right = parent.getWidth();
                modified = true;
            }
            if ((dropGravity & 2) > 0) {
                hitRect.bottom = parent.getHeight();
                modified = true;
            }
            // Flags with none of the four edge bits leave modified false and install nothing. For
            // 3 (top and bottom) the area spans the parent's full height and keeps its width.
            if (modified) {
                parent.setTouchDelegate(new ExpandedTouchDelegate(hitRect, this));
            }
        }
    }

    /**
     * Reports selectedPosition as it stands; callers update it first.
     */
    public final void notifyItemSelected() {
        if (selectionListener != null) {
            selectionListener.onSelected(this, selectedPosition);
        }
    }

    /**
     * Requires windowFrame from performClick. Focused text is committed first so the list opens at
     * the right row.
     */
    public final void showDropDown() {
        if (adapter == null) {
            return;
        }
        if (editText.hasFocus()) {
            setSelection(editText.getText());
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Re-setting the same adapter makes the list rebuild from the adapter's current count,
        // which the commit above may have changed.
        listView.setAdapter(listView.getAdapter());
        // Places the selected row at this view's screen height, measured from the list's top, so
        // it opens over the editor.
        listView.setSelectionFromTop(selectedPosition, location[1] - getListViewTopOffset());
        int contentWidth;
        // Example with MATCH_PARENT: a 300-pixel view with 10 pixels of padding each side gives
        // 280; the -1 minimum leaves it at 280, and popup background padding of 8 each side makes
        // the popup 296 wide.
        if (popupWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            contentWidth = measureContentWidth();
        } else if (popupWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        } else {
            contentWidth = popupWidth;
        }
        contentWidth = Math.max(contentWidth, popupMinWidth);
        Rect rect = new Rect();
        popupWindow.getBackground().getPadding(rect);
        contentWidth += (rect.left + rect.right);
        popupWindow.setWidth(contentWidth);
        // The popup is as tall as the whole visible frame.
        popupWindow.setHeight(windowFrame.bottom - windowFrame.top);
        onPopupShowing();
        boolean isRtl = getLayoutDirection() == ViewGroup.LAYOUT_DIRECTION_RTL;
        // The x offset subtracts the background's left padding so the content lines up with this
        // view; in right-to-left layouts the popup's right edge lines up with this view's right
        // edge instead.
        popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, isRtl ? windowFrame.left + location[0] + getWidth() - contentWidth - rect.left : windowFrame.left + location[0] - rect.left, windowFrame.top);
    }

    // Interfaces
    public interface OnSelectionChangedListener {

        /**
         * Receives the editor and the row position it now shows.
         */
        void onSelected(TwsSpinnerEditor spinner, int position);
    }

    /**
     * getItemText gives both a row's display text and the editor's canonical text, findPosition
     * maps typed text to a row or -1, and getInputType sets the editor keyboard.
     */
    public interface EditorAdapter extends ListAdapter {
        CharSequence getItemText(int position);

        int findPosition(CharSequence text);

        int getInputType();
    }

    // Inner classes
    public static class EditorSavedState extends BaseSavedState {
        /**
         * Starts empty, so a state that was never written still carries a non-null text.
         */
        public String text = "";

        public EditorSavedState(Parcelable state) {
            super(state);
        }

        /**
         * Reads in the same order writeToParcel writes: the parent state first, then the text.
         */
        public EditorSavedState(Parcel parcel) {
            super(parcel);
            text = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(text);
        }

        /**
         * Creator through which the system rebuilds saved editor states from a parcel.
         */
        public static final Creator<EditorSavedState> CREATOR = new Creator<EditorSavedState>() {
            @Override
            public EditorSavedState createFromParcel(Parcel in) {
                return new EditorSavedState(in);
            }

            @Override
            public EditorSavedState[] newArray(int size) {
                return new EditorSavedState[size];
            }
        };
    }

    /**
     * One instance per button, stepping by -1 or +1.
     */
    public class StepClickListener implements OnClickListener {

        public final int stepSize;

        public StepClickListener(int stepSize) {
            this.stepSize = stepSize;
        }

        @Override
        public void onClick(View view) {
            // With fewer than two rows there is nowhere to step to.
            if (adapter == null || adapter.getCount() <= 1) {
                return;
            }

            // Typed text is committed without notifying, so the listener hears only once, after
            // the step.
            if (editText.hasFocus()) {
                applySelection(editText.getText(), false, true);
            }

            int newPosition = selectedPosition + stepSize;
            // At Integer.MAX_VALUE, adding 1 wraps negative; this restores MAX_VALUE so the clamp
            // pins it to the last row.
            if (stepSize > 0 && newPosition < selectedPosition) {
                newPosition = Integer.MAX_VALUE;
            }
            // On the last of 5 rows, +1 gives 5 and is clamped to 4; with no selection (-1), a -1
            // step gives -2 and lands on row 0. The listener is notified even when the position
            // does not change.
            newPosition = Math.min(newPosition, adapter.getCount() - 1);
            newPosition = Math.max(newPosition, 0);

            selectedPosition = newPosition;
            currentText = adapter.getItemText(selectedPosition);
            editText.setText(currentText);
            notifyItemSelected();
        }
    }

    /**
     * On data change the text is re-read for the current row, or the selection is cleared when
     * that row no longer exists; the listener is not notified.
     */
    public class DataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            final CharSequence text;
            // The bounds check handles a list that shrank below the selected row.
            if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
                text = adapter.getItemText(selectedPosition);
            } else {
                selectedPosition = -1;
                text = "";
            }

            editText.setText(text);
            currentText = text;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Selecting by the row's own text takes the same path as typed text, so state and
            // notification follow applySelection's rules.
            setSelection(adapter.getItemText(position));
            popupWindow.dismiss();
        }
    }
}
