/*
 * Shows the joind.in OAuth authorization page in a WebView and watches its navigations for the
 * OAuth model's callback URL. When one starts with that URL, the full URL goes to the model, the
 * activity finishes, and the model runs the follow-up step named by the on_finish extra.
 */
package com.dratarel.conference.library;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratarel.conference.library.model.OAuthModel;

public class LoginActivity extends AppCompatActivity {
    private static final String PROPERTY_ON_FINISH = "on_finish";

    /**
     * Chosen by the launching intent and handed back to the model once the callback is seen.
     */
    private OAuthModel.OnFinish _onFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        String url = ServiceContainer.getInstance().getOAuthModel().getAuthorizationUrl();
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(url);
        webView.setWebViewClient(new LoginWebViewClient());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.log_in_to_joind_in);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The extras must hold on_finish with the exact name of an OnFinish constant; a missing
        // bundle, a missing value or an unknown name throws, and the activity fails to start.
        this._onFinish = OAuthModel.OnFinish.valueOf(extras.getString(PROPERTY_ON_FINISH));
    }

    protected class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String callbackUrl = ServiceContainer.getInstance().getOAuthModel().getCallbackUrl();
            // A prefix match, so any query or fragment appended to the callback address still
            // matches.
            if (url.startsWith(callbackUrl)) {
                ServiceContainer.getInstance().getOAuthModel().provideAuthenticationInfo(url);
                LoginActivity.this.finish();
                ServiceContainer.getInstance().getOAuthModel().startOnFinish(_onFinish);
                return false;
            }
            return false;
        }
    }
}
