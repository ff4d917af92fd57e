/*
 * Builds one detail page from five bundled arguments and picks one of two display modes.
 * newInstance stores title, link, content, date and the in-app flag. showsLink reads them back
 * twice: in onCreate to decide whether a menu is offered, and in onCreateView to decide what the
 * web view loads. In content mode every tapped link is passed to LinkOpener. The webView field set
 * in onCreateView is what refresh reloads.
 */
package com.mivorio.dev130378.app158042;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * One page of the detail screen. It shows the item's HTML under its title and date, links opening
 * outside the app; or, when the link opens in the app, the linked page itself (menu refresh reloads it).
 */
public class RSSContentFragment extends Fragment {
    private ExtendedWebView webView;

    static Fragment newInstance(String title, String link, String content, String dateString, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", dateString);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True only when the in-app flag is set and the link is neither null nor empty, so a set flag
     * with an empty link still falls back to content mode.
     */
    private boolean showsLink() {
        return getArguments().getBoolean("openLinkInApp") && !TextUtils.isEmpty(getArguments().getString("link"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(showsLink());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        webView = (ExtendedWebView) view.findViewById(R.id.webview);
        Bundle args = getArguments();
        String link = args.getString("link");
        if (showsLink()) {
            // A plain WebViewClient keeps navigation inside this web view instead of handing the
            // URL to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        LinkOpener.openUrl(getActivity(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    // Returning true marks the URL as handled, so the page itself never navigates,
                    // even when no activity could open it and only the toast appears.
                    return true;
                }
            });
            // Title and date are HTML-encoded, and String.valueOf turns a missing value into the
            // text null. Content is inserted unencoded as markup. The viewport tag and image style
            // shrink wide images to the screen width.
            String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<style>img{max-width:100%;height:auto}</style></head><body>"
                    + "<h2>" + TextUtils.htmlEncode(String.valueOf(args.getString("title"))) + "</h2>"
                    + "<p>" + TextUtils.htmlEncode(String.valueOf(args.getString("date"))) + "</p>"
                    + args.getString("content") + "</body></html>";
            // A null or empty link gives a null base URL; otherwise relative URLs in the content
            // resolve against the link.
            webView.loadDataWithBaseURL(TextUtils.isEmpty(link) ? null : link, html, "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // webView is still null before onCreateView has run, so in that case the item falls
        // through to the superclass.
        if (item.getItemId() == R.id.refresh && webView != null) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
