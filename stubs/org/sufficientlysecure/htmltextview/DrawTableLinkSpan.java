// Stand-in for HtmlTextView (org.sufficientlysecure:html-textview), written for this app.
package org.sufficientlysecure.htmltextview;

/** Text and colour of the link that HtmlTextView shows in place of each table. */
public class DrawTableLinkSpan {

    String tableLinkText = "[tap for table]";
    Integer textColor;

    /** setTableLinkText(String) */
    public void a(String tableLinkText) {
        this.tableLinkText = tableLinkText;
    }

    /** setTextColor(int) */
    public void a(int textColor) {
        this.textColor = textColor;
    }
}
