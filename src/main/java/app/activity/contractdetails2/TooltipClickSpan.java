/*
 * Clickable text span whose tap opens a FAQ entry through LinksUtils, by key and index zero.
 */
package app.activity.contractdetails2;

import android.text.style.ClickableSpan;
import android.view.View;

import app.shared.util.LinksUtils;

public class TooltipClickSpan extends ClickableSpan {
	@Override
	public void onClick(View widget) {
		LinksUtils.openFaqByIndex("asx_variable_tick", 0);
	}
}
