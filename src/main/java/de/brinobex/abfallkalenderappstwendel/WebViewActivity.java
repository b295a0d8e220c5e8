package de.brinobex.abfallkalenderappstwendel;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the extra "title" as title and loads the extra "url" in a full-screen WebView.
 */
public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra("title"));

        WebView webView = new WebView(this);
        // Keeps links and redirects inside this view instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
