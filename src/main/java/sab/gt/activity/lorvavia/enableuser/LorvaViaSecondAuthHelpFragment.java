package sab.gt.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.compat.AndroidResources;
import control.AllowedFeatures;
import control.Control;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

/**
 * Static help on second authentication, with a different layout for internal builds and other
 * builds.
 */
public class LorvaViaSecondAuthHelpFragment extends LorvaViaBaseFragment
{
    /**
     * Replaces a placeholder with the drawable corresponding to
     * the specified resource identifier with the specified tintList and size.
     * @param context - context
     * @param stringResourceId - identifier for the string
     * @param stringResourceReplaceText - the replaced text in the string
     * @param drawableResourceId - the resource id of the drawable
     * @param tintList - color of the image tint
     * @param size - width/height of the image
     * @return the CharSequence label with the image
     */
    private CharSequence replaceWithIcon(Context context, int stringResourceId, String stringResourceReplaceText, int drawableResourceId, ColorStateList tintList, int size)
    {
        return replaceWithIcon(context, AndroidResources.getString(stringResourceId), stringResourceReplaceText, drawableResourceId, tintList, size);
    }

    /**
     * Replaces a placeholder with the drawable corresponding to
     * the specified resource identifier with the specified tintList and size.
     * @param context - context
     * @param text - the text containing the placeholder
     * @param stringResourceReplaceText - the replaced text in the string
     * @param drawableResourceId - the resource id of the drawable
     * @param tintList - color of the image tint
     * @param size - width/height of the image
     * @return the CharSequence label with the image
     */
    private CharSequence replaceWithIcon(Context context, String text,
                                         String stringResourceReplaceText,
                                         int drawableResourceId,
                                         ColorStateList tintList,
                                         int size)
    {
        // The drawable is tinted and sized before it is wrapped, because ImageSpan draws it with
        // the bounds it already has.
        final Drawable icon = AppCompatResources.getDrawable(context, drawableResourceId);

        icon.setTintList(tintList);
        icon.setBounds(0, 0, size, size);

        // If the placeholder is missing, pos is -1 and setSpan throws; each string used here must
        // contain "{0}".
        int pos = text.indexOf(stringResourceReplaceText);
        Spannable sp = new SpannableString(text);
        ImageSpan img = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE);
        // The span covers only the placeholder, e.g. "{0}" at index 5 spans 5 to 8, and the icon
        // is drawn in place of those characters.
        sp.setSpan(img, pos, pos + stringResourceReplaceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sp;
    }

    /**
     * Creates the IMPACT view
     * @param inflater - layout inflater
     * @param container - container
     * @return view
     */
    private View createImpactView(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.impact_lorvavia_second_auth_help_fragment, container, false);

        initTwoPhonesImageView(v, R.id.twoPhones);

        // The icon size matches the dialog text size in pixels, so it fits the line height.
        int textSize =  AndroidResources.getDimensionPixels(R.dimen.dialog_text_size);
        final ColorStateList tintList = ColorStateList.valueOf(BaseUIUtil.getViewThemeColor(v, android.R.attr.textColorPrimary));
        CharSequence cs;
        String instructions;

        instructions = AndroidResources.getStringWithArgs(R.string.IMPACT_IBKEY_SECOND_AUTH_HELP1_1_0_b, "${mobileTws}");
        ((TextView) v.findViewById(R.id.help1)).setText(instructions);

        cs = replaceWithIcon(v.getContext(), R.string.IMPACT_LORVAVIA_SECOND_AUTH_HELP1_1_1, "{0}",
                R.drawable.ic_impact_account_2, tintList, textSize);
        ((TextView) v.findViewById(R.id.help1_1_1)).setText(cs);

        // Arguments are filled in first; the "{0}" placeholder must survive this formatting so the
        // icon can replace it afterwards.
        instructions = AndroidResources.getStringWithArgs(R.string.IMPACT_LORVAVIA_SECOND_AUTH_HELP1_1_2, "${keyApp}");
        cs = replaceWithIcon(v.getContext(), instructions, "{0}",
                R.drawable.ic_impact_lorvavia, tintList, textSize);
        ((TextView) v.findViewById(R.id.help1_1_2)).setText(cs);

        return v;
    }

    /**
     * Creates the TWS view
     * @param inflater - layout inflater
     * @param container - container
     * @return view
     */
    private View createTwsView(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.lorvavia_second_auth_help_fragment, container, false);

        initTwoPhonesImageView(v, R.id.twoPhones);

        ((TextView)v.findViewById(R.id.help)).setText(
            (AndroidResources.getStringWithArgs(R.string.IB_KEY_CAN_ONLY_BE_ENABLED_ON_ONE_DEVICE, "${keyApp}"))
        );

        ((TextView)v.findViewById(R.id.help1)).setText(
            (AndroidResources.getStringWithArgs(R.string.IB_KEY_SECOND_AUTH_HELP1, "${mobileTws}"))
        );


        String help2 = AndroidResources.getStringWithArgs(R.string.IB_KEY_SECOND_AUTH_HELP2_2, "${keyApp}");

        ((TextView)v.findViewById(R.id.help2)).setText(help2);
        return v;
    }

    private void initTwoPhonesImageView(View v, int twoPhonesImageId)
    {
        // The image is made visible only on non-mobile builds; elsewhere it keeps its visibility
        // from the layout.
        if (!Control.isMobileBuild())
        {
            v.findViewById(twoPhonesImageId).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {

    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (AllowedFeatures.isInternalBuild())
            return createImpactView(inflater, container);
        else
            return createTwsView(inflater, container);
    }
}
