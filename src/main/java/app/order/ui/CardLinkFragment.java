/*
 * Opens a web page for linking a bank card and leaves the screen when the page reaches a final
 * status. The URL comes from the CardManageScreen found on the screen stack, and a WebViewClient
 * checks each page start for a status marker and toggles the progress view between page start and
 * page finish. Close and back both pop the stack.
 */
package app.order.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.nav.stack.ScreenStack;
import app.activeorder.CardManageScreen;
import app.util.StringUtils;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class CardLinkFragment  extends BaseFragment {
    CardManageScreen cardPresenter;

    public static CardLinkFragment newInstance() {
        return new CardLinkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__web_view, container, false);
        setupNavigation(v);

        WebView content = (WebView)v.findViewById(R.id.content);
        TextView titleView = (TextView)v.findViewById(R.id.title);
        final View progressView = v.findViewById(R.id.progress);

        final View btnClose = v.findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenStack.getInstance().goBack();
                }
            });
        }

        // The presenter must be on the stack. Its getAddCardUrl value is loaded as the page URL below.
        cardPresenter = (CardManageScreen) ScreenStack.getInstance().findScreen(CardManageScreen.class);
        if (titleView != null) {
            titleView.setText(getString(R.string.bank_cards__link_card_title));
        }

        // JavaScript, script-opened windows, wide viewport and overview mode are all enabled, so
        // the page can run its scripts and is laid out to fit the screen width.
        content.getSettings().setJavaScriptEnabled(true);
        content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        content.getSettings().setUseWideViewPort(true);
        content.getSettings().setLoadWithOverviewMode(true);
        content.setWebViewClient(new WebViewClient() {
            // Each status marker needs an ampersand on both sides, so the status must sit between
            // other query parameters: a URL with "&status=refused&id=5" matches, while one with
            // "?status=refused" or one ending in "&status=refused" does not.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // leave the screen once the page reports a final card status
                if (!StringUtils.isEmpty(url) &&
                        (url.contains("&status=confirmed&") ||
                                url.contains("&status=refused&") ||
                                url.contains("&status=open&"))) {
                    ScreenStack.getInstance().goBack();
                }

                // Calling goBack does not end this method; super and the progress update still run
                // afterward for the same URL.
                super.onPageStarted(view, url, favicon);

                setViewVisibility(progressView, View.VISIBLE);
            }

            @Override public void onPageFinished(WebView view, String url)
            {
                setViewVisibility(progressView, View.INVISIBLE);

               super.onPageFinished(view, url);
            }
        });

        content.loadUrl(cardPresenter.getAddCardUrl());

        return v;
    }

    @Override
    public String getTitle() {
        return "Добавление карты";
    }

    @Override
    protected void onBack() {
        ScreenStack.getInstance().goBack();
    }

}
