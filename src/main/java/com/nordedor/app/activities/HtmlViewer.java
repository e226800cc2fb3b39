/*
 * Shows HTML passed in the intent extra EXTRA_TABLE_HTML in a WebView, with the action bar's home
 * arrow acting as back.
 */
package com.nordedor.app.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.nordedor.app.R;

public class HtmlViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_viewer);

        // Both the extras and the action bar are used below, so the screen closes when either one
        // is missing.
        if( getIntent().getExtras() == null || getSupportActionBar() == null ){
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        String html =
                getIntent().getExtras().getString("EXTRA_TABLE_HTML");
        WebView webView = findViewById(R.id.webView);
        // Loaded as it is: loadData would read '#' and '%' in the HTML as URL syntax.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        // True is returned for every item, so all menu selections count as handled.
        return true;
    }
}
