/*
 * Full-screen WebView that opens an ad's click URL, given through newIntent together with the
 * AdBean. The WebView loads http and https links itself, hands other schemes to the system through
 * ACTION_VIEW, and passes page downloads to DownloadManagerHelper under a name taken from
 * Content-Disposition. While resumed, a content observer on DownloadManagerHelper.CONTENT_URI
 * re-reads the byte counts and status for the current download id and logs them. Leaving through
 * the back key, or through the download of a type 1 ad, starts LL1Activity.
 */
package com.brirobex.loadingad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Level5.LadyLayton.LL1Activity;
import com.brirobex.loadingad.model.AdBean;
import com.brirobex.loadingad.util.DeviceUtil;
import com.brirobex.loadingad.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

public class AdWebViewActivity extends Activity {
    public static final String KEY_URL = "url";
    public static final String KEY_AD_INFO = "ad_info";
    private static final String TAG = "AdWebViewActivity";

    /**
     * The AdBean travels as a Serializable extra, and onCreate reads it back with
     * getSerializableExtra under the same key.
     */
    public static Intent newIntent(Context context, String url, AdBean adInfo) {
        Intent intent = new Intent(context, AdWebViewActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_AD_INFO, adInfo);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(AdWebViewActivity.this, LL1Activity.class);
        startActivity(intent);
    }

    private AdBean mAdInfo;

    private WebView mWebView;
    private DownloadManagerHelper mDownloadManagerHelper;
    /**
     * Id returned by startDownload; it keeps its default 0 until the first download begins, and
     * updateView queries whatever value it holds.
     */
    private long mDownloadId;
    private DownloadChangeObserver mDownloadObserver;
    private String mUrl;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(DeviceUtil.getScreenHeight(this), DeviceUtil.getScreenWidth(this));
        mWebView.setLayoutParams(layoutParams);
        setContentView(mWebView);
        mUrl = getIntent().getStringExtra(KEY_URL);
        mAdInfo = (AdBean) getIntent().getSerializableExtra(KEY_AD_INFO);
        initView();
        LogUtils.e(TAG, "onCreate() [mUrl][" + mUrl + "]");
        setViewActions();
        mWebView.loadUrl(mUrl);
        // The helper and observer are created here, before onResume registers mDownloadObserver,
        // so the observer is non-null when registered.
        mDownloadManagerHelper = DownloadManagerHelper.getInstance(this);
        mDownloadObserver = new DownloadChangeObserver();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        // Pages that declare no charset are decoded as GBK.
        settings.setDefaultTextEncodingName("GBK");
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Every geolocation request is denied, and retain=false means the page is asked
                // again next time rather than remembered.
                callback.invoke(origin, false, false);
            }

        });
    }

    private void setViewActions() {
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String user,
                                        String contentDisposition, String mimeType, long contentLength) {
                LogUtils.e(TAG, "onDownloadStart() [url][" + url + "]");
                // Fallback file name, used when the header is missing or yields no usable name.
                String name = "apkfile";
                if (!TextUtils.isEmpty(contentDisposition)) {
                    int start = contentDisposition.indexOf("filename");
                    if (start >= 0) {
                        // take the quoted file name after "filename"
                        try {
                            // For `attachment; filename="game.apk"` the substring runs from just
                            // after the first quote following "filename" to the next quote, giving
                            // game.apk; for an unquoted `filename=game.apk` both indexOf calls
                            // return -1, substring(0, -1) throws, and the name stays "apkfile".
                            name = contentDisposition.substring(
                                    contentDisposition.indexOf("\"", start) + 1,
                                    contentDisposition
                                            .indexOf("\"",
                                                    contentDisposition.indexOf(
                                                            "\"",
                                                            start) + 1));
                        } catch (Exception e) {
                        }
                        // Keeps only the part after the last '/' or '\', so "../x/a.apk" becomes
                        // "a.apk"; an empty result, "." or ".." falls back to "apkfile".
                        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
                            name = "apkfile";
                        }
                    }
                }

                mDownloadId = mDownloadManagerHelper.startDownload(AdWebViewActivity.this, mAdInfo, url, name);
                // For a type 1 ad, the page closes as soon as the download is handed off and the
                // game starts; for other types, the page stays open.
                if (mAdInfo.getType() == 1) {
                    finish();
                    startActivity(new Intent(AdWebViewActivity.this, LL1Activity.class));
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtils.e(TAG, "onPageStarted() [url][" + url + "]");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.e(TAG, "shouldOverrideUrlLoading() [url][" + url + "]");
                // Returning false lets the WebView load http and https itself; any other scheme is
                // offered to outside apps, and the WebView never navigates to it, even if no app
                // accepts it.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    AdWebViewActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.e(TAG, "onPageFinished() [url][" + url + "]");
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks WebView history first, cancelling any load in progress before
        // stepping back.
        if ((KeyEvent.KEYCODE_BACK == keyCode) && mWebView.canGoBack()) {
            mWebView.stopLoading();
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is registered only while resumed, with notifyForDescendants true, so
        // changes under CONTENT_URI call updateView; onPause unregisters it.
        AdWebViewActivity.this.getContentResolver().registerContentObserver(
                DownloadManagerHelper.CONTENT_URI, true, mDownloadObserver);
        updateView();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdWebViewActivity.this.getContentResolver().unregisterContentObserver(
                mDownloadObserver);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void updateView() {
        // The array is read as bytes at [0] and [1] and status at [2], so the helper has to return
        // at least three entries.
        int[] bytesAndStatus = mDownloadManagerHelper
                .getBytesAndStatus(mDownloadId);
        LogUtils.e(TAG, "[status][" + bytesAndStatus[2] + "], [arg1]["
                + bytesAndStatus[0] + "], [arg2][" + bytesAndStatus[1] + "]");
    }

    private class DownloadChangeObserver extends ContentObserver {
        DownloadChangeObserver() {
            // The Handler binds to the thread that creates the observer, which is the UI thread in
            // onCreate, so onChange and updateView run there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateView();
        }
    }


}
