/*
 * Supplies a FyiConfigFactory as a single enum constant that turns a FyiSettingConf into a
 * searchable setting. The new object takes the type, initial selection, always-shown flag and
 * notification data through its constructor, then the current selection and extra data through
 * setters. It reports itself as a notification-screen setting whose title, description and
 * keywords come from the type's name and label.
 */
package sab.gt.fyi;

import app.fyi.FyiConfigFactory;

import fyi.config.FyiSettingConf;

import feature.fyi.lib.model.InternedIdentifier;

import java.util.Arrays;
import java.util.List;

import sab.gt.shared.activity.config.SettingScreen;
import sab.gt.shared.activity.config.SettingSearchHelper;

public enum FYIConfigurationFactory implements FyiConfigFactory {
	INSTANCE;

	@Override
	public FyiSettingConf createFYIConfiguration(FyiSettingConf source) {
		FyiSettingConf result = new FYIConfigurationImpl(source.getType(), source.isInitialSelected(), source.isAlwaysShown(), source.getNotificationDs());
		result.setSelected(source.isSelected());
		result.setExtraData(source.getExtraData());
		return result;
	}
	
	public static class FYIConfigurationImpl extends FyiSettingConf implements SettingSearchHelper.ISearchableSetting {

        public FYIConfigurationImpl(InternedIdentifier type, boolean initialSelected, boolean alwaysShown, String notificationDs) {
            super(type, initialSelected, alwaysShown, notificationDs);
        }

        @Override
        public SettingScreen getScreen() {
        	return SettingScreen.NOTIFICATION;
        }
        
        @Override
        public String title() {
            return getType().getName();
        }
        
        @Override
        public String description() {
            return getType().getLabel();
        }

		@Override
		public List keywords() {
			InternedIdentifier ds = getType();
			return Arrays.asList(ds.getLabel(), ds.getName());
		}
    }
}
