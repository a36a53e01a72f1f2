/*
 * Shows a web page whose title and address come from the launching intent, with a back button that
 * closes the screen.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.util.Navigator;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "sz.ui";
    private View backButton;
    private WebView webView = null;

    @Override
    protected String getPageName() {
        return WebViewActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initData();
        initViews();
    }

    private void initData() {

    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        String title = null;
        String url = null;
        // Without an intent, the title and URL both stay null.
        if (getIntent() != null) {
            title = getIntent().getStringExtra(Navigator.EXTRA_TITLE);
            url = getIntent().getStringExtra(Navigator.EXTRA_URL);
        }

        TextView tv = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.web_view);

        tv.setText(title);

        webView.loadUrl(url);

        backButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Destroying the WebView releases its page and resources together with the activity.
            webView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        }
    }
}
