/*
 * Turns a small fixed set of HTML markup into plain text by editing one StringBuffer in place:
 * formatting tags are dropped, while heading ends, list tags and line breaks become newlines or "
 * * " bullets.
 */
package utils;

public abstract class HtmlUtil
{
    public static String stripHtml(final String s) {
        // A null input throws NullPointerException here, from the StringBuffer constructor.
        final StringBuffer sb = new StringBuffer(s);
        StringHelper.removeAllIn(sb, "<html>");
        StringHelper.removeAllIn(sb, "<body>");
        StringHelper.removeAllIn(sb, "<h1>");
        StringHelper.removeAllIn(sb, "<center>");
        StringHelper.removeAllIn(sb, "</center>");
        StringHelper.replaceAllInBuffer(sb, "</h1>", "\n");
        StringHelper.removeAllIn(sb, "<i>");
        StringHelper.removeAllIn(sb, "</i>");
        StringHelper.removeAllIn(sb, "<b>");
        StringHelper.removeAllIn(sb, "</b>");
        StringHelper.removeAllIn(sb, "<u>");
        StringHelper.removeAllIn(sb, "</u>");
        StringHelper.removeAllIn(sb, "</body>");
        StringHelper.removeAllIn(sb, "</html>");
        // Each tag text appears in one case only: upper case for the list tags and lower case for
        // all the others.
        StringHelper.replaceAllInBuffer(sb, "<UL>", "\n");
        StringHelper.replaceAllInBuffer(sb, "<LI>", " * ");
        StringHelper.replaceAllInBuffer(sb, "</LI>", "\n");
        StringHelper.replaceAllInBuffer(sb, "</UL>", "\n");
        StringHelper.replaceAllInBuffer(sb, "  ", " ");
        StringHelper.replaceAllInBuffer(sb, "<br>", "\n");
        return sb.toString();
    }
}
