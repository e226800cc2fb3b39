// Stand-in for HtmlTextView (org.sufficientlysecure:html-textview), written for this app.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/** Gives each <img> an empty drawable at once, loads the picture over HTTP in the background, then redraws the text. */
public class HtmlHttpImageGetter implements Html.ImageGetter {

    private final TextView container;

    public HtmlHttpImageGetter(TextView textView) {
        container = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable holder = new UrlDrawable();
        Thread loader = new Thread(() -> {
            try (InputStream in = new URL(source).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) return;
                container.post(() -> {
                    Drawable image = new BitmapDrawable(container.getResources(), bitmap);
                    int width = image.getIntrinsicWidth(), height = image.getIntrinsicHeight();
                    int max = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
                    if (max > 0 && width > max) {
                        height = height * max / width;
                        width = max;
                    }
                    image.setBounds(0, 0, width, height);
                    holder.image = image;
                    holder.setBounds(0, 0, width, height);
                    container.setText(container.getText()); // lays the text out again around the new size
                });
            } catch (Exception ignored) {
                // the image stays empty, as with a broken link in a browser
            }
        }, "HtmlHttpImageGetter");
        loader.setDaemon(true);
        loader.start();
        return holder;
    }

    static class UrlDrawable extends Drawable {
        Drawable image;

        @Override
        public void draw(Canvas canvas) {
            if (image != null) image.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
