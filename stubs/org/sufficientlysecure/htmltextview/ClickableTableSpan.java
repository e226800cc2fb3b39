// Stand-in for HtmlTextView (org.sufficientlysecure:html-textview), written for this app.
package org.sufficientlysecure.htmltextview;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/** The click span put on each table link; HtmlTextView makes one per table with newInstance() and sets its HTML. */
public abstract class ClickableTableSpan extends ClickableSpan {

    String tableHtml;
    Integer linkColor;

    public abstract ClickableTableSpan newInstance();

    public String getTableHtml() {
        return tableHtml;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Applies the link colour itself; in the library the DrawTableLinkSpan draws the link.
        if (linkColor != null) ds.setColor(linkColor);
    }
}
