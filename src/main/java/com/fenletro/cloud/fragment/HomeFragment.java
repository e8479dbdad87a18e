/*
 * Shows a remote web page in a WebView, with a progress bar, a refresh button and a back button.
 * onCreateView inflates the layout once and reuses it on later calls, then findView wires the
 * buttons and init configures and loads the WebView, in that order. The inner WebViewClient keeps
 * link navigation inside the view, and the inner WebChromeClient drives the progress bar and the
 * back button's visibility as each page loads. onDestroy clears the WebView cache.
 */
package com.fenletro.cloud.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.fenletro.cloud.McldCallGetServer;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

public class HomeFragment extends Fragment {
    /**
     * Kept across view recreation, so the same inflated layout and WebView instance are reused.
     */
    private View mBaseView;
    private Context mContext;

    private ProgressBar progressBar;
    private WebView webView;

    private Button mRefreshFaq;
    private Button mBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        if (mBaseView == null) {
            mBaseView = inflater.inflate(MResource.getLayoutIdByName(mContext, "fragment_home"), null);
        }

        // A reused root may still be attached to the previous container; detaching it stops the
        // framework from throwing "child already has a parent" when it adds the view again.
        ViewGroup parent = (ViewGroup) mBaseView.getParent();
        if (parent != null) {
            parent.removeView(mBaseView);
        }


        // findView must run first because init uses webView; both run on every onCreateView, so
        // listeners are reattached and the URL is loaded again even when the view is reused.
        findView();
        init();

        return mBaseView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /*
    * 添加webView
    */
    private void init() {
        String url = McldCallGetServer.mVimtagProductUrl;
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        MLog.i("home-->url:", url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);    //允许js
        webSettings.setAllowFileAccess(false);   //禁止文件访问
        webSettings.setBuiltInZoomControls(false);    //禁止缩放

        webView.loadUrl(url);    //载入网址
        // LOAD_CACHE_ELSE_NETWORK uses cached resources when present, even if expired, and goes to
        // the network only otherwise.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);    //添加缓存
        webView.setWebViewClient(new webViewClient());    //添加url加载
        webView.setWebChromeClient(new webChromeClient());   //添加进度条
    }

    private void findView() {
        progressBar = (ProgressBar) mBaseView.findViewById(MResource.getViewIdByName(mContext, "progressBar"));
        webView = (WebView) mBaseView.findViewById(MResource.getViewIdByName(mContext, "webView"));

        mRefreshFaq = (Button) mBaseView.findViewById(MResource.getViewIdByName(mContext, "btn_refresh"));
        mBack = (Button) mBaseView.findViewById(MResource.getViewIdByName(mContext, "btn_back"));

        mRefreshFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload(); //刷新
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack(); //返回
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Passing true also deletes the cache files on disk, not only the in-memory cache.
        webView.clearCache(true); //清空缓存
        super.onDestroy();
    }

    private class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            MLog.i("Loading-->url:", url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private class webChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Once a page reaches 100, the bar is hidden and the back button is shown only when
            // history exists, so it matches the page just finished.
            if (newProgress >= 100) {
                progressBar.setVisibility(View.GONE);

                if (webView.canGoBack()) {
                    mBack.setVisibility(View.VISIBLE);
                } else {
                    mBack.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.VISIBLE);//设置进行的progressbar
                progressBar.setProgress(newProgress);
            }
        }
    }

}
