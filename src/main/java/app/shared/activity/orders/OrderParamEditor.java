/*
 * Wraps one order-parameter row described by an OrderViewBuilder, looking up its optional edit,
 * title and info views by the builder's ids and treating Integer.MAX_VALUE as "no id". It keeps
 * those views together with the owning OrderEntryBase host. Most view methods check for null
 * before forwarding to these views, while styling, padding and selection checks ask the host.
 * initPopup must run before hidePopup, because popup is only assigned there. The popup is a
 * BaseFieldController whose DropDownListener is a ViewCallbacks pointing back at this editor. The
 * inner LabelWrapper styles and pads the label text view and reads host state through the
 * enclosing editor.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.compat.AndroidResources;
import control.AllowedFeatures;
import res.ColorIds;
import res.ColorRes;
import res.StringIds2;
import res.ViewIds;
import app.shared.util.BaseUIUtil;

public class OrderParamEditor {

    public final Activity           activity;
    public final View               rootView;
    public final View               editView;
    public final View               infoView;
    public final TextView           titleView;
    public final OrderEntryBase     host;
    public final LabelWrapper labelWrapper;
    public final View               focusView;
    /**
     * Stays null until initPopup assigns it; hidePopup calls it directly, so initPopup has to come
     * first.
     */
    public BaseFieldController  popup;

    public OrderParamEditor(OrderEntryBase hostArg, OrderViewBuilder viewBuilder) {

        host = hostArg;
        activity = viewBuilder.getActivity();
        rootView = viewBuilder.getView();

        // Integer.MAX_VALUE is the builder's default for an unset id, so a row built without
        // setLabelId gets a null editView, and setEditEnabled and updateVisibility check for that.
        editView = viewBuilder.getLabelId() != Integer.MAX_VALUE
                ? viewBuilder.getView().findViewById(viewBuilder.getLabelId())
                : null;
        if (editView != null) {
            BaseUIUtil.setDescriptionOrRes(editView, StringIds2.edit_description, "EDIT");
        }

        titleView = viewBuilder.getTitleId() != Integer.MAX_VALUE
                ? (TextView)viewBuilder.getView().findViewById(viewBuilder.getTitleId())
                : null;

        infoView = viewBuilder.getInfoId() != Integer.MAX_VALUE
                ? viewBuilder.getView().findViewById(viewBuilder.getInfoId())
                : null;

        // The label is always found by the fixed ViewIds.order_param_label rather than a builder
        // id; when the layout lacks it, labelWrapper stays null and the label click and style
        // steps are skipped.
        TextView labelView = (TextView)viewBuilder.getView().findViewById(ViewIds.order_param_label);
        labelWrapper = labelView != null
                ? wrapLabel(labelView)
                : null;
        if (labelWrapper != null) {
            // A label click passes the constructor's host to showError, which opens dialog 124
            // only while getHostView() is not selected.
            labelWrapper.setOnClick(v -> showError(hostArg, v));
            // showLabel can only force the label visible; with false the layout's own visibility
            // is left alone.
            if (viewBuilder.isLabelShown()) {
                labelView.setVisibility(View.VISIBLE);
            }
        }
        // The focus id comes from the host's getLayoutResId, not from the builder's focusId, and
        // the lookup starts at rootView, which is what refresh returns.
        final int focusId = hostArg.getLayoutResId();
        focusView = focusId != Integer.MAX_VALUE
                ? BaseUIUtil.findViewInAncestors(refresh(), focusId)
                : null;
    }

    /**
     * These static accessors are what ViewCallbacks uses to reach the editor's activity, info view
     * and host.
     */
    public static Activity getActivity(OrderParamEditor editor) {
        return editor.activity;
    }

    public static View getInfoView(OrderParamEditor editor) {
        return editor.infoView;
    }

    public static OrderEntryBase getHost(OrderParamEditor editor) {
        return editor.host;
    }

    public void setRootVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(rootView, visible);
    }

    public void setEditEnabled(boolean enabled) {
        if (editView != null) {
            editView.setEnabled(enabled);
        }
    }

    public void setTitle(final String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Returns the host's isValidSelection result; nothing here touches a dialog.
     */
    public boolean getDialog() { return host.isValidSelection(); }

    public void applyPadding() {
        // Runs only once the host is ready. It sets the start padding to getPadding() (the host's
        // getHintText value), keeps the top and bottom padding and sets the end padding to zero;
        // relative padding makes start follow the layout direction.
        if (host.isReady()) {
            rootView.setPaddingRelative(getPadding(), rootView.getPaddingTop(), 0, rootView.getPaddingBottom());
        }
    }

    public void updateLabelStyle(final boolean required) {
        if (rootView != null && labelWrapper != null) {
            // The label style follows host.checkRulesAllow(required), while the background follows
            // the raw required flag, so the two can disagree.
            boolean optimistic = host.checkRulesAllow(required);
            labelWrapper.applyStyle(optimistic);
            setRootBackground(required, rootView);
        }
    }

    public View refresh() {
        return rootView;
    }

    public int getPadding() {
        return host.getHintText();
    }

    /**
     * Each call builds a new controller whose showPicker and onItemSelected do nothing; its
     * ViewCallbacks routes anchor, owner and close events back to this editor.
     */
    public BaseFieldController getValue() {
        BaseFieldController.DropDownListener callbacks = new ViewCallbacks(this);
        return new BaseFieldController(callbacks) {

            @Override
            public void showPicker(Activity activity, View info) {
            }

            @Override
            public void onItemSelected(int src) {
            }
        };
    }

    /**
     * This method is public and not final, and the constructor calls it, so an override runs
     * before any subclass fields are initialised.
     */
    public LabelWrapper wrapLabel(TextView labelView) {
        return new LabelWrapper(labelView);
    }

    public void onShown() {
    }

    public void hidePopup() {
        popup.dismissPopup();
    }

    public View getInfoViewField() {
        return infoView;
    }

    public View getEditView() {
        return editView;
    }

    public void onPopupClosed() {
    }

    public View getFocusView() {
        return focusView;
    }

    public void initPopup() {
        // Replaces any earlier controller without dismissing it, then reapplies the start padding.
        popup = getValue();
        applyPadding();
    }

    public void bindItems(Activity activity, List items) {
    }

    public BaseFieldController getPopup() {
        return popup;
    }

    public TextView getListener() {
        return titleView;
    }

    public void requestFocusOnView() {
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    /**
     * Trace: if expanded and a title exists, the edit view is gone and the title is shown; if
     * collapsed, the edit view is shown and the title is gone; with no title view, the edit view
     * stays visible either way.
     */
    public void updateVisibility(boolean expanded, boolean focused) {
        if (editView != null) {
            BaseUIUtil.setVisibleOrGone(editView, !expanded || titleView == null);
        }
        if (titleView != null) {
            BaseUIUtil.setVisibleOrGone(titleView, expanded);
        }
        // Label padding is recomputed only when the row is focused.
        if (labelWrapper != null && focused) {
            labelWrapper.updatePadding();
        }
    }

    /**
     * The dialog text comes from the argument's getTextOverride under "ERROR_MESSAGE", but the
     * selected check uses this editor's own host, which need not be the same object;
     * Activity.showDialog hands the Bundle to onCreateDialog(int, Bundle).
     */
    public final void showError(final OrderEntryBase letiable, View anchor) {
        if (!getHostView().isSelected()) {
            Bundle args = new Bundle();
            args.putString("ERROR_MESSAGE", letiable.getTextOverride());
            activity.showDialog(124, args);
        }
    }

    public OrderEntryBase getHostView() {
        return host;
    }

    public LabelWrapper getButtonView() {
        return labelWrapper;
    }

    public void setRootBackground(boolean focusIt, View view) {
        // A true flag gives the highlighted background colour and false the normal one.
        view.setBackgroundColor(AndroidResources.getColor(focusIt ? ColorRes.highlighted_background : ColorRes.normal_background));
    }

    /**
     * LabelWrapper is an inner class, so it reaches the host through OrderParamEditor.this.
     */
    public class LabelWrapper {

        public final TextView view;

        public LabelWrapper(TextView labelView) {
            view = labelView;
        }

        /**
         * Trace: if required is true, the style is BOLD_ITALIC. If it is false and the current
         * typeface is bold-italic, a NORMAL copy is made first, because TextView.setTypeface(tf,
         * NORMAL) keeps tf unchanged and would leave the text bold-italic.
         */
        public void applyStyle(final boolean required) {
            int style;
            Typeface cached = view.getTypeface();
            style = required ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
            if (cached != null && cached.getStyle() == Typeface.BOLD_ITALIC && style == Typeface.NORMAL) {
                cached = Typeface.create(cached, style);
            }
            view.setTypeface(cached, style);
            // The text gets the highlighted colour only when the label is required and
            // AllowedFeatures.isImpactOnly() is false.
            applyTextColor(view, required && !AllowedFeatures.isImpactOnly());
        }

        public CharSequence getText() {
            return view.getText();
        }

        public void setOnClick(View.OnClickListener onClick) {
            view.setOnClickListener(onClick);
        }

        public void updatePadding() {
            // Secondary hosts get equal top and bottom padding from host.getEmptyLabel(); all
            // other hosts get 0. The left and right padding are kept.
            int pad = getHost(OrderParamEditor.this).isSecondary()
                    ? getHost(OrderParamEditor.this).getEmptyLabel()
                    : 0;
            view.setPadding(view.getPaddingLeft(), pad, view.getPaddingRight(), pad);
        }

        public void setOnClickIfEnabled(View.OnClickListener onClick) {
            // The listener is installed only while the host's isValidSelection is false; otherwise
            // the existing listener and clickability stay. Passing null makes the label
            // unclickable.
            if (!getHost(OrderParamEditor.this).isValidSelection()) {
                view.setOnClickListener(onClick);
                view.setClickable(onClick != null);
            }
        }

        public void setSelectedState(boolean active) {
            view.setSelected(active);
        }

        public void setTextRes(int resId) {
            view.setText(resId);
        }

        public void setTextValue(CharSequence value) {
            view.setText(value);
        }

        public void setHint(CharSequence hint) {
            view.setHint(hint);
        }

        public void applyTextColor(TextView textView, boolean required) {
            // The colour is resolved from the theme of the text view's own context.
            textView.setTextColor(BaseUIUtil.getThemeColor(textView.getContext(), required ? ColorIds.highlighted_text : ColorIds.normal_text));
        }
    }

    /**
     * Adapts the editor to DropDownListener: the anchor is the info view, the owner is the row
     * root and the context is the activity, while bounds are null and isVisible is false. The
     * later interface methods only forward to these, so overriding anchorView also changes
     * getAnchor.
     */
    public static class ViewCallbacks implements BaseFieldController.DropDownListener {

        public final OrderParamEditor editor;

        public ViewCallbacks(OrderParamEditor editor) {
            this.editor = editor;
        }

        @Override
        public View anchorView() {
            return OrderParamEditor.getInfoView(editor);
        }

        @Override
        public Rect anchorBounds() {
            return null;
        }

        @Override
        public View ownerView() {
            return editor.refresh();
        }

        @Override
        public Activity context() {
            return OrderParamEditor.getActivity(editor);
        }

        @Override
        public void onDropDownShown() {
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public void onDropDownClosed() {
            editor.onPopupClosed();
        }

        @Override
        public void onDialogShown(Dialog dialog) {
        }

        /** The anchor in field terms; subclasses name another view. */
        public View getAnchorView() {
            return anchorView();
        }

        public Rect getBounds() {
            return anchorBounds();
        }

        /** The row's own group, or the group holding the row. */
        @Override
        public ViewGroup getContainer() {
            View owner = ownerView();
            // An owner that is not a ViewGroup yields its parent, cast to ViewGroup.
            return owner instanceof ViewGroup ? (ViewGroup) owner : (ViewGroup) owner.getParent();
        }

        @Override
        public View getAnchor() {
            return getAnchorView();
        }

        @Override
        public Rect getHitRect() {
            return getBounds();
        }

        @Override
        public View getButton() {
            return ownerView();
        }

        @Override
        public ViewGroup getParentView() {
            return getContainer();
        }

        @Override
        public void onAction() {
            // onDropDownShown does nothing here, so onAction has no effect unless a subclass
            // overrides it.
            onDropDownShown();
        }

        @Override
        public void refresh() {
            // This reaches editor.onPopupClosed through onDropDownClosed.
            onDropDownClosed();
        }

        @Override
        public void setDialog(Dialog dialog) {
            onDialogShown(dialog);
        }
    }
}
