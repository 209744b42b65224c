package com.ralnoren.android.ui.fragments.program;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnoren.android.R;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;

import java.util.Objects;

/**
 * A web page ("url") inside the app, under the given action bar title ("title"). Links open in the
 * same view.
 */
public class WebViewFragment extends AbstractBaseFragment {
    private static final String URL = "url";
    private static final String TITLE = "title";

    private String url;
    private String title;

    /**
     * The values may have been put with putSerializable; they are Strings either way.
     */
    public void initWithBundle(Bundle bundle) {
        if (bundle != null) {
            url = bundle.getString(URL);
            title = bundle.getString(TITLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWithBundle(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_webview);
        if (view == null) {
            return null;
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ActionBarHelper.setActionBarShowTitle(actionBar, true);
        actionBar.setTitle(title);
        actionBar.setSubtitle(null);

        WebView webView = view.findViewById(R.id.webview);
        // Rating pages need scripts to show their content
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (url != null) {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(URL, url);
        outState.putString(TITLE, title);
    }

    /**
     * A page with another address is not the same page.
     */
    @Override
    public boolean isSame(@Nullable AbstractBaseFragment openedFragment) {
        return super.isSame(openedFragment) && Objects.equals(((WebViewFragment) openedFragment).url, url);
    }
}
