/*
 * Binds a list row and an optional icon so that tapping either one opens a compliance annotation
 * bottom sheet. The sheet opens only when the row's annotation data has a positive count. A tap
 * records the annotation in session stats and sends a structured-property request through Control.
 * The sheet is shown only when the response arrives. The annotation count also picks the icon's
 * drawable and tint.
 */
package app.shared.ui;

import account.AccountAnnotateData;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.config.AppServices;
import app.compat.AndroidResources;
import control.Control;

import fix.message.ApiMessage;

import res.ColorIds;
import res.Drawables;

import richtext.StructuredProperty;
import richtext.StructuredPropertyListener;

import sab.gt.shared.activity.account.ComplianceAnnotationBottomSheetDialogFragment;
import sab.gt.shared.structuredproperty.StructuredPropertyResponse;
import sab.gt.shared.structuredproperty.StructuredPropertyCallback;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public abstract class AnnotationButtonBinder {

    /** Convenience overload taking the label as a string resource ID. */
    public static void bindLocalized(AccountAnnotateData annotateData,
                                      View rowView,
                                      ImageView actionIcon,
                                      String id,
                                      int labelResId) {
        // The label is resolved to a string once, here, so bind and the click handlers only ever
        // see text.
        bind(annotateData, rowView, actionIcon, id, AndroidResources.getString(labelResId));
    }

    /**
     * Binds annotation behavior to a row + optional icon button. Sets click listeners
     * that open the annotation sheet, applies the icon state based on count, and
     * adjusts row enabled state. Pass {@code annotateData = null} to unbind.
     */
    public static void bind(AccountAnnotateData annotateData,
                             View rowView,
                             ImageView actionIcon,
                             String id,
                             String label) {
        // Null data and a count of zero or less both fall to the else branch, which unbinds the
        // row.
        if (annotateData != null && annotateData.getCount() > 0) {
            rowView.setOnClickListener(view -> onTextClicked(annotateData, id, label, view));
            if (actionIcon != null) {
                actionIcon.setOnClickListener(view -> onIconClicked(annotateData, id, label, view));
                BaseUIUtil.setVisibleOrGone(actionIcon, true);
                // The icon was just made visible, but applyIconState hides it again for any count
                // other than 1 or 2.
                applyIconState(actionIcon, annotateData.getCount());
            }
            rowView.setEnabled(true);
        } else {
            // The row is disabled as well as stripped of its listener, so it no longer reacts to
            // taps.
            BaseUIUtil.setVisibleOrGone(actionIcon, false);
            rowView.setOnClickListener(null);
            rowView.setEnabled(false);
        }
    }

    /** Clears the row listener and hides the icon. */
    public static void unbind(View rowView, ImageView actionIcon) {
        rowView.setOnClickListener(null);
        actionIcon.setVisibility(View.GONE);
    }

    /**
     * The clicked view is not used; the row and the icon lead to the same sheet.
     */
    public static void onTextClicked(AccountAnnotateData annotateData,
                                        String id, String label, View button) {
        showAnnotationSheet(annotateData, id, label);
    }

    public static void onIconClicked(AccountAnnotateData annotateData,
                                        String id, String label, View button) {
        showAnnotationSheet(annotateData, id, label);
    }

    public static void showAnnotationSheet(AccountAnnotateData annotateData,
                                              String id, String label) {
        // Without a property id nothing is recorded or sent, and the tap does nothing.
        if (annotateData.getPropertyId() != null) {
            // The mapping from id to property id is stored before the request goes out, so it
            // exists even if the request fails.
            Control.getInstance().ensureSessionStats().putAnnotation(id, annotateData.getPropertyId());
            ApiMessage request = StructuredProperty.Factory.create(annotateData.getPropertyId());
            StructuredPropertyCallback callback = new StructuredPropertyCallback(new StructuredPropertyListener() {

                @Override
                public void onFailure(String message) {
                    // A failure is only logged; the user sees no sheet and no message.
                    MessageUtils.logError("Failed to get annotation response: " + message);
                }

                @Override
                public void onResponse(StructuredPropertyResponse response) {
                    // The activity is looked up when the response arrives, not when the tap
                    // happened. If the current activity is not a FragmentActivity, the response is
                    // dropped.
                    Activity activity = AppServices.currentActivity();
                    if (activity instanceof FragmentActivity) {
                        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                        // The tag check stops a second sheet from stacking on the first when two
                        // taps each return a response.
                        if (fm.findFragmentByTag("ComplianceAnnotationBottomSheetDialogFragment") == null) {
                            ComplianceAnnotationBottomSheetDialogFragment.Companion.newInstance(response, id, annotateData.getPropertyId())
                                    .show(fm, "ComplianceAnnotationBottomSheetDialogFragment");
                        }
                    }
                }
            });
            Control.getInstance().sendMessage(request, callback);
        }
    }

    public static void applyIconState(ImageView actionIcon, int count) {
        // The old tint is cleared first so that a view reused for level 2 does not keep the level
        // 1 tint.
        ImageViewCompat.setImageTintList(actionIcon, null);
        switch (count) {
            case 1:
                actionIcon.setImageResource(Drawables.annotationIconLevel1);
                int red = BaseUIUtil.getThemeColor(
                        actionIcon.getContext(), ColorIds.annotationIconTint);
                ImageViewCompat.setImageTintList(actionIcon, ColorStateList.valueOf(red));
                break;
            case 2:
                actionIcon.setImageResource(Drawables.annotationIconLevel2);
                break;
            default:
                // Counts of 3 or more, and zero or negative counts, hide the icon entirely.
                BaseUIUtil.setVisibleOrGone(actionIcon, false);
                break;
        }
    }
}
