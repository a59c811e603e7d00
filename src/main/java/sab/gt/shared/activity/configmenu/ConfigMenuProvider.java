/*
 * Default config-menu hooks for a feedback-capable screen. Items default to an empty list, and the
 * menu counts as present when feedback is allowed, items exist or AppConfig is enabled.
 * Bottom-sheet menus are off in internal builds.
 */
package sab.gt.shared.activity.configmenu;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.FeedbackCapable;
import app.shared.persistent.AppConfig;
import control.AllowedFeatures;
import utils.MessageUtils;

public interface ConfigMenuProvider extends FeedbackCapable {
	default List<PageConfigContext> configItemsList() { return new ArrayList<>(); }

	default boolean configItemsPresent() {
		return allowFeedback() ||
				MessageUtils.hasItems(configItemsList()) ||
				AppConfig.instance.isEnabled();
	}

	default boolean supportsBottomSheetConfigMenu() { return !AllowedFeatures.isInternalBuild(); }

	default void dismissPageConfigurationDialog() {}
}
