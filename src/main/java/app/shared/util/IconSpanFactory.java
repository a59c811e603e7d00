/*
 * Builds Spannables in which each link becomes bold and recolored and is followed by an inserted
 * space that is drawn as an external-link icon. getInstance caches one factory per text-size
 * bucket in a static map; each factory holds an icon sized to 80% of the text size and the theme
 * link color. IconSpannable rewrites the existing URLSpans once, and its setSpan override recolors
 * URLSpans set later without adding icons.
 */
package app.shared.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import res.ColorIds;
import res.Drawables;

import java.util.HashMap;

/**
 * Spannable factory that does two things:
 * 1) adds an external-link icon at a ImageSpan to URLSpans.
 * 2) recolors URLSpans using a bold, link-colored version.
 */
public class IconSpanFactory extends Spannable.Factory {
  public final int iconColor;
  public final Drawable icon;

  public IconSpanFactory(Context context, float textSize) {
    // size the icon appropriately for the text size
    int iconSize = (int) (textSize * 0.8);
    icon = AppCompatResources.getDrawable(context, Drawables.external_link_icon);
    // request autoMirrored version of drawable if RTL
    icon.setAutoMirrored(true);
    icon.setLayoutDirection(BaseUIUtil.isRtlLayout() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    icon.setBounds(0,0,iconSize,iconSize); 
    iconColor = BaseUIUtil.getThemeColor(context, ColorIds.link_color);
  }

  public static HashMap<Integer, IconSpanFactory> instances = new HashMap<>();
  public static synchronized IconSpanFactory getInstance(Context context, float textSize) {
    // bins of 5 sizes = 1 instance
    int textSizeBucket = (int)textSize / 5;
    if (!instances.containsKey(textSizeBucket)) {
      instances.put(textSizeBucket, new IconSpanFactory(context, textSize));
    }
    return instances.get(textSizeBucket);
  }

  @Override
  public Spannable newSpannable(CharSequence source) {
    return new IconSpannable(source, iconColor, icon);
  }

  public static class IconSpannable extends SpannableString {
    public final int color;
    public IconSpannable(CharSequence source, int iconColor, Drawable icon) {
      super(applyIconSpans(source, iconColor, icon));
      color = iconColor;
    }

    public static CharSequence applyIconSpans(CharSequence source, int iconColor, Drawable icon) {
      if (source instanceof Spannable) {
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        URLSpan[] urlSpans = builder.getSpans(0, source.length(), URLSpan.class);
        for (URLSpan span : urlSpans) {
          // Positions are read for each span after the earlier insertions, so they already include
          // the spaces added for previous links.
          int spanStart = builder.getSpanStart(span);
          int spanEnd = builder.getSpanEnd(span);
          // remove the URL Span and add our own
          builder.removeSpan(span); 
          // The exclusive end keeps the space inserted next from becoming part of the link.
          builder.setSpan(new ColoredUrlSpan(span.getURL(), iconColor), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          
          // add a space + 1 char for the icon
          builder.insert(spanEnd, " ");
          
          ImageSpan iconSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
          // The ImageSpan covers only the inserted space, so that character is drawn as the icon;
          // a link at 0..3 gets its icon at 3..4.
          builder.setSpan(iconSpan, spanEnd, spanEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
      }
      // Text without spans has no links and is returned unchanged.
      return source;
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
      if (what instanceof URLSpan) {
        // URLSpans set after construction are also recolored and bolded, but they get no icon.
        what = new ColoredUrlSpan(((URLSpan)what).getURL(), color);
      }
      super.setSpan(what, start, end, flags);
    }
  }

  public static class ColoredUrlSpan extends URLSpan {
    public final int color;
    public ColoredUrlSpan(String url, int color) {
      super(url);
      this.color = color;
    }
    @Override
    public void updateDrawState(TextPaint ds) {
      super.updateDrawState(ds);
      ds.setTypeface(Typeface.DEFAULT_BOLD); // bold
      // This runs after super, which applies the default link color, so this color takes its
      // place.
      ds.setColor(color); // recolor
    }
  }
}
