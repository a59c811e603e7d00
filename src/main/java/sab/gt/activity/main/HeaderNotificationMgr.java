/*
 * Routes a header click by its source. FYI, TWS push and bulletin clicks go to the app's header
 * notification service, while a page-menu click opens the activity's page-config menu anchored on
 * the vertical ellipsis icon from the window's decor view.
 */
package sab.gt.activity.main;

import app.config.AppServices;

import android.app.Activity;
import android.view.View;

import app.activity.base.BaseActivity;
import sab.gt.app.R;

public abstract class HeaderNotificationMgr {

	public enum ClickSource {
		PageMenu,
		Bulletin,
		Fyi,
		TwsPush
	}


	public static boolean handleClick(Activity activity, ClickSource clickSource) {
		boolean result = false;
		// A null activity or window is reported as handled without doing anything.
		if (activity == null || activity.getWindow() == null) {
			result = true;
		} else {
			View decorView = activity.getWindow().getDecorView();
			View verticalEllipsisIcon = decorView.findViewById(R.id.vertical_ellipsis_icon_id);
			View fyiIcon = decorView.findViewById(R.id.fyi_icon);
			switch (clickSource) {
				case Fyi:
					AppServices.headerNotifications().openFyi(activity, true);
					result = true;
					break;
				case PageMenu:
					result = openPageConfigMenu(activity, verticalEllipsisIcon);
					break;
				case TwsPush:
					AppServices.headerNotifications().openTwsPush(activity, true);
					result = true;
					break;
				case Bulletin:
					AppServices.headerNotifications().openBulletin(activity, -1);
					result = true;
					break;
			}
		}
		return result;
	}


	/**
	 * Returns true only for a BaseActivity, which gets the click with the given anchor view; any
	 * other activity is left alone and false is returned.
	 */
	public static boolean openPageConfigMenu(Activity activity, View verticalEllipsisIcon) {
		boolean result = false;
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).onPageConfigMenuClick(verticalEllipsisIcon);
			result = true;
		}
		return result;
	}
}
