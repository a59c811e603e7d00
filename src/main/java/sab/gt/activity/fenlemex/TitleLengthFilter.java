/*
 * Input filter that rejects an edit when the resulting title would be longer than 32 characters,
 * or longer than 160 characters once non-ASCII characters are escaped. A rejected edit shows a
 * toast.
 */
package sab.gt.activity.fenlemex;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import sab.gt.app.R;

import utils.StringHelper;

import app.compat.AndroidResources;

public class TitleLengthFilter implements InputFilter{
  
  private static final int HARD_SERVER_LIMIT = 32;  
  
  private static final int ESCAPED_SERVER_LIMIT = 160;  
  
  public final Context _ctx;
  
  public TitleLengthFilter(Context ctx) {
    _ctx = ctx;
  }
  
  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
    // Rebuilds the full text as it would be after the edit: for example, dest "abc" with dstart 1,
    // dend 2 and source "XY" gives "aXYc".
    StringBuilder sb = new StringBuilder();
    sb.append(dest.subSequence(0, dstart));
    sb.append(source, start, end);
    sb.append(dest.subSequence(dend, dest.length()));
    String escaped = StringHelper.escapeNonAscii(sb.toString());
    if (sb.length() > HARD_SERVER_LIMIT || escaped.length() > ESCAPED_SERVER_LIMIT) {
      Toast.makeText(_ctx, AndroidResources.getString(R.string.WATCHLIST_NAME_TOO_LONG), Toast.LENGTH_SHORT).show();
      // An empty result replaces the incoming text with nothing, so the field keeps its length
      // within both limits.
      return "";
    }
    // Null tells the InputFilter contract to accept the source unchanged.
    return null;
 }

}
