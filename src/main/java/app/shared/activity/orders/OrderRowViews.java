/*
 * Holds the views of two preview rows in an order-impact panel, looked up by id under one root,
 * and fills them from an OrderPreviewResponse. bind calls bindPrimary and bindSecondary. Each of
 * these hands one pair of effect and flag lists to bindPair, together with its own set of views.
 * bindPair picks one entry per list, shows or hides the icon, label, counter, badge and value, and
 * reports whether anything was shown. The container and the extra child views given to the
 * constructor are then shown only if at least one row had content.
 */
package app.shared.activity.orders;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import control.AllowedFeatures;

import impact.state.OrderPreviewRequest.ImpactEffect;
import impact.state.OrderPreviewRequest.ImpactFlag;
import impact.state.OrderPreviewRequest.OrderPreviewResponse;

import res.ViewIds;

import app.shared.columnchooser.IconRegistry;
import app.shared.ui.CounterBadgeTextView;
import app.shared.util.BaseUIUtil;

public class OrderRowViews {
	public final View container;
	public final ImageView primaryIcon;
	public final TextView primaryLabel;
	public final ImageView primaryBadge;
	public final CounterBadgeTextView primaryCounter;
	public final TextView primaryValue;

	public final ImageView secondaryIcon;
	public final TextView secondaryLabel;
	public final ImageView secondaryBadge;
	public final CounterBadgeTextView secondaryCounter;
	public final TextView secondaryValue;
	
	public final View[] children;

	public OrderRowViews(View root, View...children) {
		this.container = root.findViewById(ViewIds.preview_container);
		primaryIcon = (ImageView) root.findViewById(ViewIds.primary_icon);
		primaryLabel = (TextView) root.findViewById(ViewIds.primary_label);
		primaryBadge = (ImageView) root.findViewById(ViewIds.primary_badge);
		primaryCounter = (CounterBadgeTextView) root.findViewById(ViewIds.primary_counter);
		primaryValue = (TextView) root.findViewById(ViewIds.primary_value);

		secondaryIcon = (ImageView) root.findViewById(ViewIds.secondary_icon);
		secondaryLabel = (TextView) root.findViewById(ViewIds.secondary_label);
		secondaryBadge = (ImageView) root.findViewById(ViewIds.secondary_badge);
		secondaryCounter = (CounterBadgeTextView) root.findViewById(ViewIds.secondary_counter);
		secondaryValue = (TextView) root.findViewById(ViewIds.secondary_value);
		this.children = children;
		// Whether this is an internal build decides which of the two sections is made visible and
		// which is gone.
		BaseUIUtil.setVisibleOrGone(root.findViewById(ViewIds.standard_section), !AllowedFeatures.isInternalBuild());
		BaseUIUtil.setVisibleOrGone(root.findViewById(ViewIds.internal_section), AllowedFeatures.isInternalBuild());
	}
	
	// Shows the single entry, or the second of two entries, of each list; returns whether anything is shown
	public final boolean bindPair(List<ImpactEffect> effects, List<ImpactFlag> flags,
			ImageView primaryIcon, TextView primaryLabel, CounterBadgeTextView primaryCounter, ImageView badge, TextView primaryValue) {
		ImpactEffect effect = null;
		if (effects != null) {
			// A null list, or one with zero or more than two entries, leaves effect as null; the
			// same holds for flags below.
			if (effects.size() == 1) {
				effect = effects.get(0);
			} else if (effects.size() == 2) {
				effect = effects.get(1);
			}
		}
		ImpactFlag flag = null;
		if (flags != null) {
			if (flags.size() == 1) {
				flag = flags.get(0);
			} else if (flags.size() == 2) {
				flag = flags.get(1);
			}
		}
		// The effect alone decides the icon and label, and the flag alone decides the counter,
		// badge and value, so either half can appear without the other.
		boolean isEffectNull = ImpactEffect.isEmpty(effect);
		boolean isFlagNull = ImpactFlag.isEmpty(flag);
		BaseUIUtil.setVisibleOrGone(primaryIcon, !isEffectNull);
		BaseUIUtil.setVisibleOrGone(primaryLabel, !isEffectNull);
		if (!isEffectNull) {
			primaryIcon.setImageDrawable(IconRegistry.getDrawable(primaryIcon.getContext(), effect.getKey()));
			// Calling toString drops the markup, so the label gets plain text, while the value
			// below keeps the styled Spanned from Html.fromHtml.
			primaryLabel.setText(Html.fromHtml(effect.getValue()).toString());
		} else {
			// The text is cleared so that a hidden view does not keep the previous binding's text
			// if it is shown again later.
			primaryLabel.setText(null);
		}
		BaseUIUtil.setVisibleOrGone(primaryCounter, !isFlagNull);
		BaseUIUtil.setVisibleOrGone(badge, !isFlagNull);
		BaseUIUtil.setVisibleOrGone(primaryValue, !isFlagNull);
		if (!isFlagNull) {
			primaryCounter.setText(flag.getKey());
			primaryValue.setText(Html.fromHtml(flag.getValue()));
		} else {
			primaryCounter.setText("");
			primaryValue.setText(null);
		}
		// For example, one effect and an empty flag list give true, so the container stays
		// visible.
		return !isEffectNull || !isFlagNull;
	}

	public void bind(OrderPreviewResponse result) {
		boolean show = false;
		// A null or unsuccessful result binds neither row, so show stays false and the container
		// is hidden; otherwise both rows are always bound, because each call sits on the
		// right-hand side of its own compound assignment.
		if (result != null && result.isSuccessful()) {
			show |= bindPrimary(result);
			show |= bindSecondary(result);
		}
		this.container.setVisibility(show ? View.VISIBLE : View.GONE);
		// Each child copies the container's visibility only after that visibility is set, so the
		// children always follow it.
		for (View child : this.children)
			child.setVisibility(container.getVisibility());
	}

	public final boolean bindSecondary(OrderPreviewResponse result) {
		// The secondary row reads getEffectsList and getFlagsList, while the primary row reads
		// getImpactEffects and getImpactFlags.
		return bindPair(result.getEffectsList(), result.getFlagsList(), secondaryIcon, secondaryLabel, secondaryCounter, secondaryBadge, secondaryValue);
	}

	public final boolean bindPrimary(OrderPreviewResponse result) {
		return bindPair(result.getImpactEffects(), result.getImpactFlags(), primaryIcon, primaryLabel, primaryCounter, primaryBadge, primaryValue);
	}
}
