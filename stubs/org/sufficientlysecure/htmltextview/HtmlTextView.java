// Stand-in for HtmlTextView (org.sufficientlysecure:html-textview), written for this app.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import org.xml.sax.XMLReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renders HTML with android.text.Html. With a ClickableTableSpan set, each top-level table is
 * replaced by a link (text and colour from the DrawTableLinkSpan) whose click span is
 * {@code clickableTableSpan.newInstance()} holding that table's HTML. Anchors stay clickable.
 */
public class HtmlTextView extends AppCompatTextView {

    private static final String TABLE_TAG = "htmltextviewtable";

    private ClickableTableSpan clickableTableSpan;
    private DrawTableLinkSpan drawTableLinkSpan;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClickableTableSpan(ClickableTableSpan clickableTableSpan) {
        this.clickableTableSpan = clickableTableSpan;
    }

    public void setDrawTableLinkSpan(DrawTableLinkSpan drawTableLinkSpan) {
        this.drawTableLinkSpan = drawTableLinkSpan;
    }

    /** setHtml(String, Html.ImageGetter) */
    @SuppressWarnings("deprecation")
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        final List<String> tables = new ArrayList<>();
        String source = clickableTableSpan == null ? html : cutTables(html, tables);
        // Only the table markers get custom handling; the library's own tag handler also formats
        // lists, code and other tags that android.text.Html skips.
        Spanned spanned = Html.fromHtml(source, imageGetter, new Html.TagHandler() {
            private int next;

            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                if (opening || !TABLE_TAG.equalsIgnoreCase(tag) || next >= tables.size()) return;
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') output.append('\n');
                int start = output.length();
                output.append(drawTableLinkSpan != null ? drawTableLinkSpan.tableLinkText : "[tap for table]");
                ClickableTableSpan span = clickableTableSpan.newInstance();
                span.tableHtml = tables.get(next++);
                span.linkColor = drawTableLinkSpan != null ? drawTableLinkSpan.textColor : null;
                output.setSpan(span, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                output.append('\n');
            }
        });
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        text.delete(end, text.length());
        setText(text);
        // Uses the platform LinkMovementMethod where the library uses its own
        // LocalLinkMovementMethod.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Moves each top-level <table>...</table> into tables and leaves a marker tag in its place. */
    private static String cutTables(String html, List<String> tables) {
        String lower = html.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (true) {
            int start = nextOpen(lower, from);
            if (start < 0) break;
            int depth = 0, pos = start, end = -1;
            while (end < 0) {
                int open = nextOpen(lower, pos + 1), close = lower.indexOf("</table", pos + 1);
                if (close < 0) break;
                if (open >= 0 && open < close) {
                    depth++;
                    pos = open;
                } else if (depth > 0) {
                    depth--;
                    pos = close;
                } else {
                    int gt = lower.indexOf('>', close);
                    end = gt < 0 ? lower.length() : gt + 1;
                }
            }
            if (end < 0) end = lower.length(); // an unclosed table runs to the end
            out.append(html, from, start).append('<').append(TABLE_TAG).append("></").append(TABLE_TAG).append('>');
            tables.add(html.substring(start, end));
            from = end;
        }
        return out.append(html.substring(from)).toString();
    }

    private static int nextOpen(String lower, int from) {
        int i = lower.indexOf("<table", from);
        while (i >= 0 && i + 6 < lower.length() && Character.isLetterOrDigit(lower.charAt(i + 6)))
            i = lower.indexOf("<table", i + 1);
        return i;
    }
}
