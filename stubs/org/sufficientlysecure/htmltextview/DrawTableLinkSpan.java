// Stand-in for HtmlTextView (org.sufficientlysecure:html-textview), written for this app.
package org.sufficientlysecure.htmltextview;

/** Text and colour of the link that HtmlTextView shows in place of each table. */
public class DrawTableLinkSpan {

    /**
     * A plain holder, not the library's drawing ReplacementSpan.
     */
    String tableLinkText = "[tap for table]";
    Integer textColor;

    public void setTableLinkText(String tableLinkText) {
        this.tableLinkText = tableLinkText;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
