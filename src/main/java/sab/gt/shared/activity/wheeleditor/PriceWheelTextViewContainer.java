/*
 * Colors and labels a price wheel's text field according to which of three configured codes its
 * trimmed text matches. onFinishInflate looks up the input, label and marker views, loads the
 * theme colors and attaches a text watcher, so every edit re-runs applyStyle. setLabels stores the
 * codes and re-applies the style at once. applyStyle picks a label, a text color and a background,
 * and setMarker shows or clears a marker glyph beside the label. onFinishInflate must run before
 * setLabels or applyStyle, since both read the views it finds.
 */
package sab.gt.shared.activity.wheeleditor;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.compat.AndroidResources;
import control.ContractKey;
import res.ColorIds;
import res.ColorRes;
import res.StringIds2;
import res.ViewIds;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

/**
 * Wraps the price wheel text and shows a label, a marker and a background color when the text matches one of the configured price
 * codes.
 */
public class PriceWheelTextViewContainer extends RelativeLayout
{

	public PriceWheelTextViewContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * These static colors and labels are read through AndroidResources when the class is first
	 * loaded, so resources must be reachable by then; the labels are upper-cased once here.
	 */
	public static final int highlightColor = AndroidResources.getColor(ColorRes.priceWheelHighlight);

	public static final int transparentColor = AndroidResources.getColor(android.R.color.transparent);

	public static final String labelOne = AndroidResources.getString(StringIds2.priceLabelOne).toUpperCase();

	public static final String labelTwo = AndroidResources.getString(StringIds2.priceLabelTwo).toUpperCase();

	public static final String labelThree = AndroidResources.getString(StringIds2.priceLabelThree).toUpperCase();

	public TextView inputView;

	public TextView labelView;

	public TextView hintView;

	public int defaultTextColor;

	public String codeOne;

	public String codeTwo;

	public String codeThree;

	public int backgroundColor;

	public int colorTwo;

	public int colorThree;

	public String placeholder;

	public int textColor;

	public int textColorTwo;

	public int textColorThree;

	public String hintText;

	public TextView getInputView()
	{
		return inputView;
	}

	public static void refreshContainer(PriceWheelTextViewContainer container)
	{
		container.applyStyle();
	}

	/**
	 * Each branch pairs a code with a label and its own colors: codeOne with labelThree, codeTwo
	 * with labelOne, codeThree with labelTwo. When the input also equals the placeholder, the
	 * default text color and the shared highlight background are used instead. Example: codeTwo
	 * "B", placeholder "B" and input " B " trims to "B", giving labelOne, defaultTextColor and
	 * highlightColor.
	 */
	public final void applyStyle()
	{
		String inputValue = inputView.getText().toString().trim();

		int textColor;
		int bkgColor;
		String labelValue;
		if (CoreUtils.stringsEqual(codeOne, inputValue))
		{
			labelValue = labelThree;
			textColor = !CoreUtils.stringsEqual(inputValue, placeholder) ? this.textColor : defaultTextColor;
			bkgColor = !CoreUtils.stringsEqual(inputValue, placeholder) ? backgroundColor : highlightColor;
		}
		else if (CoreUtils.stringsEqual(codeTwo, inputValue))
		{
			labelValue = labelOne;
			textColor = !CoreUtils.stringsEqual(inputValue, placeholder) ? textColorTwo : defaultTextColor;
			bkgColor = !CoreUtils.stringsEqual(inputValue, placeholder) ? colorTwo : highlightColor;
		}
		else if (CoreUtils.stringsEqual(codeThree, inputValue))
		{
			labelValue = labelTwo;
			textColor = !CoreUtils.stringsEqual(inputValue, placeholder) ? textColorThree : defaultTextColor;
			bkgColor = !CoreUtils.stringsEqual(inputValue, placeholder) ? colorThree : highlightColor;
		}
		else
		{
			// When no code matches, the label stays hidden, but an input equal to the placeholder
			// still gets the highlight background.
			labelValue = null;
			textColor = transparentColor;
			bkgColor = !CoreUtils.stringsEqual(inputValue, placeholder) ? transparentColor : highlightColor;
		}

		// An empty label hides both the label and the marker and puts the input back to its
		// default text color.
		if (!CoreUtils.isNotEmpty(labelValue))
		{
			labelView.setVisibility(GONE);
			hintView.setVisibility(GONE);
			setBackgroundColor(bkgColor);
			inputView.setTextColor(defaultTextColor);
		}
		else
		{
			labelView.setText(labelValue);
			inputView.setTextColor(textColor);
			labelView.setTextColor(textColor);
			setBackgroundColor(bkgColor);
			labelView.setVisibility(VISIBLE);

			// The marker view is made visible only when setMarker finds a color for hintText.
			setMarker(hintText, hintView);
		}
	}

	/**
	 * Integer.MAX_VALUE means no color was chosen. It stays that way when priceId is
	 * restricted-or-snapshot, and then the marker text is cleared without changing its visibility.
	 * A null hintView does nothing.
	 */
	public static void setMarker(String priceId, TextView hintView)
	{
		int color = Integer.MAX_VALUE;
		if (hintView != null)
		{
			if (!ContractKey.isRestrictedOrSnapshot(priceId))
			{
				if (ContractKey.isRestricted(priceId))
				{
					color = AndroidResources.getColor(ColorRes.restrictedMarker);
				}
				else
				{
					color = BaseUIUtil.getViewThemeColor(hintView, ColorIds.priceMarker);
				}
			}

			if (color != Integer.MAX_VALUE)
			{
				hintView.setVisibility(VISIBLE);
				hintView.setText("◆");
				hintView.setTextColor(color);
			}
			else
			{
				hintView.setText("");
			}
		}
	}

	/**
	 * The hint argument becomes the placeholder that is compared with the input, while hintText is
	 * the id that applyStyle passes to setMarker.
	 */
	public void setLabels(String codeOne, String codeTwo, String codeThree, String hint, String hintText)
	{
		this.codeOne = codeOne;
		this.codeTwo = codeTwo;
		this.codeThree = codeThree;
		this.hintText = hintText;
		this.placeholder = hint;

		applyStyle();
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		// In a layout editor preview the method stops here, leaving the views and theme colors
		// unset.
		if (isInEditMode())
			return;

		// load app colors
		backgroundColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.codeOneBackground);
		colorTwo = BaseUIUtil.getThemeColor(getContext(), ColorIds.codeTwoBackground);
		colorThree = BaseUIUtil.getThemeColor(getContext(), ColorIds.codeThreeBackground);

		textColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.codeOneText);
		textColorTwo = BaseUIUtil.getThemeColor(getContext(), ColorIds.codeTwoText);
		textColorThree = BaseUIUtil.getThemeColor(getContext(), ColorIds.codeThreeText);

		// set transparent background
		setBackgroundColor(transparentColor);

		// load host views
		this.inputView = findViewById(ViewIds.priceWheelText);
		this.labelView = findViewById(ViewIds.priceTypeLabel);
		this.hintView = findViewById(ViewIds.priceTypeMarker);

		// set initial label values
		labelView.setText("");
		labelView.setVisibility(GONE);
		hintView.setVisibility(GONE);

		// store default text color of the input view
		this.defaultTextColor = inputView.getTextColors().getColorForState(inputView.getDrawableState(), 0);

		// The watcher is added after defaultTextColor is captured, so every later edit restyles
		// against the input's original color for its drawable state.
		inputView.addTextChangedListener(new SimpleTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable e)
			{
				refreshContainer(PriceWheelTextViewContainer.this);
			}
		});

		applyStyle();
	}
}
