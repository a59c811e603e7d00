/*
 * After the parent delegate's setup, gives each node the localized column role description, which
 * accessibility services announce instead of the view's default role.
 */
package sab.gt.shared.util.accessibility;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.compat.AndroidResources;

import res.StringIds2;

public class ColumnAccessibilityDelegate extends LoggedAccessibilityDelegate {
    @Override
    public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo( host, info );
        info.setRoleDescription(AndroidResources.getString(StringIds2.column_role));
    }
}
