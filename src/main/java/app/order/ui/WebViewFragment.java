/*
 * Displays a web page for the screen on top of ScreenStack when that screen is a ScreenInfo. Its
 * getTitle fills the header and this fragment's title, and its getUrl is loaded with JavaScript
 * on. The constructor and onCreateView both read the top screen, so the fragment has to be created
 * while its ScreenInfo is on top. A progress view is shown while a page loads, and both the close
 * button and back go back on the stack.
 */
package app.order.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.nav.model.ScreenInfo;
import app.nav.stack.ScreenStack;
import app.activeorder.BaseScreen;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Shows a web page described by the top ScreenInfo: getUrl gives the URL and getTitle the
 * header.
 */
public class WebViewFragment extends BaseFragment {
    /**
     * Holds the class name until a ScreenInfo title replaces it.
     */
    String title = WebViewFragment.class.getName();

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__web_view, container, false);

        setupNavigation(view);

        final WebView webView = (WebView)view.findViewById(R.id.content);
        WebSettings webSettings = webView.getSettings();
        // A wide viewport plus overview mode lays a page out at its own width and zooms it out to
        // fit the view.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        final TextView titleTextView = (TextView)view.findViewById(R.id.title);
        final View progressView = view.findViewById(R.id.progress);
        View btnBack = view.findViewById(R.id.btnClose);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenStack.getInstance().goBack();
                }
            });
        }

        BaseScreen scr = ScreenStack.getInstance().getTop();

        if (webView != null && scr instanceof ScreenInfo) {
            final ScreenInfo screen = (ScreenInfo) scr;
            if (titleTextView != null) {
                titleTextView.setText(screen.getTitle());
            }
            title = screen.getTitle();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // The client shows the progress view when a page starts loading and hides it when the
            // page finishes.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    setViewVisibility(progressView, View.INVISIBLE);
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    setViewVisibility(progressView, View.VISIBLE);
                }
            });
            // The URL is read from getUrl, not from getTitle.
            webView.loadUrl(screen.getUrl());
        }

        return view;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    protected void onBack() {
        ScreenStack.getInstance().goBack();
    }

    public WebViewFragment() {
        // Reading the title here lets getTitle return it before any view exists.
        BaseScreen s = ScreenStack.getInstance().getTop();
        if (s instanceof ScreenInfo) {
            title = ((ScreenInfo)s).getTitle();
        }
    }
}
