/*
 * Splash screen that shows one server-chosen ad image before launching the game's LL1Activity.
 * onCreate caches the WebView user agent; IPAsyncTask then looks up the public IP and, back on the
 * main thread, posts device and app details to the server's /ad endpoint, with AdCallback handling
 * the reply. Message 0 on handler is the single timeout. onResume arms it for DELAY_TIME ms and
 * AdImageTarget re-arms it once the image shows. The other exit paths, click or failure, remove it
 * first so the game is started once.
 */
package com.brirobex.loadingad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.Level5.LadyLayton.LL1Activity;
import com.bumptech.glide.Glide;
import com.brirobex.loadingad.model.AdBean;
import com.brirobex.loadingad.network.HttpClient;
import com.brirobex.loadingad.util.DeviceUtil;
import com.brirobex.loadingad.util.NetworkUtil;
import com.brirobex.loadingad.util.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class LoadingActivity extends Activity {
    /**
     * imageUrl is set by AdCallback when an image starts loading and isReady by AdImageTarget once
     * it is drawn; the timeout reads both to decide whether to prefetch.
     */
    String imageUrl;
    boolean isReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        adImageView = new ImageView(this);
        adImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(adImageView);
        // Kept disabled so taps do nothing until AdImageTarget enables the view after the image is
        // drawn.
        adImageView.setEnabled(false);

        // The user agent is read once from a throwaway WebView and stored in preferences, so later
        // launches skip creating one; getAdContent sends the stored value with the request.
        String userAgent = SharedPreferencesUtil.getInstance(this).getStringParam("webview_user_agent");
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = new WebView(this).getSettings().getUserAgentString();
            SharedPreferencesUtil.getInstance(this).saveStringParam("webview_user_agent", userAgent);
        }

        new IPAsyncTask().execute();
    }

    ImageView adImageView;

    private void getAdContent() {
        HttpClient.post(HttpClient.getServer() + "/ad", getAdParams(),
                SharedPreferencesUtil.getInstance(this).getStringParam("webview_user_agent"),
                new AdResultTypeToken(this), new AdCallback(this));
    }

    /**
     * Milliseconds: 2500 gives a 2.5 s wait before the game launches.
     */
    static final int DELAY_TIME = 2500;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // image not shown in time: prefetch it for the next launch
            if (!TextUtils.isEmpty(imageUrl) && !isReady) {
                // The prefetch runs on its own thread with the application context, because the
                // activity finishes right after in launchGame.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(getApplicationContext()).load(imageUrl).downloadOnly(adImageView.getWidth(), adImageView.getHeight());
                    }
                }).start();
            }
            // The timeout always ends the splash, whether or not the ad appeared.
            launchGame();
        }
    };


    private RequestBody getAdParams() {
        FormBody.Builder builder = new FormBody.Builder();

        // Every value is sent as a string; numbers are turned into text with String.valueOf or by
        // appending "".
        builder.add("device_type", String.valueOf(2));
        // 运营商
        builder.add("operator", String.valueOf(NetworkUtil.getMobileNetworkOperatorInt(this)));
        // 手机厂商
        builder.add("vendor", DeviceUtil.getManufacturer());
        // 机型
        builder.add("model", DeviceUtil.getDeviceModel());
        // 操作系统 1: android
        builder.add("os", "1");
        // 操作系统版本
        builder.add("os_version", DeviceUtil.getReleaseVersion());
        // 网络类型
        builder.add("network", String.valueOf(NetworkUtil.getInstance(this).getNetworkState()));
        // 设备高度
        builder.add("height", DeviceUtil.getScreenHeight(this) + "");
        // 设备宽度
        builder.add("width", DeviceUtil.getScreenWidth(this) + "");
        // 设备密度
        builder.add("density", DeviceUtil.getDensity(this) + "");
        // android_id
        builder.add("android_id", DeviceUtil.getAndroidId(this));
        // imei
        builder.add("imei", DeviceUtil.getDeviceId(this));
        // mac
        builder.add("mac", DeviceUtil.getMac(this));
        // imsi
        builder.add("imsi", DeviceUtil.getSubscriberId(this));
        // 序列号
        builder.add("serial_no", DeviceUtil.getSerialNo());
        // sdk版本信息
        builder.add("ad_shell_version", "1.0");
        // 广告位高
        builder.add("ad_height", adImageView.getHeight() + "");
        // 广告位宽
        builder.add("ad_width", adImageView.getWidth() + "");
        //  ip
        builder.add("ipv4", mPublicIp);

        // mcc
        String imsi = DeviceUtil.getSubscriberId(this);
        // mcc is the first three characters of the IMSI, so "12345..." gives "123"; an empty IMSI
        // leaves the field out.
        if (!TextUtils.isEmpty(imsi)) {
            String mcc = imsi.substring(0, 3);
            builder.add("mcc", mcc);
        }
        // iso
        builder.add("iso", DeviceUtil.getIso(this));
        // app info
        try {
            // If the package lookup fails, the four app fields are omitted and the request is
            // still built.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            builder.add("version_name", info.versionName);
            builder.add("version_code", info.versionCode + "");
            builder.add("package_name", info.packageName);
            builder.add("target_sdk_version", info.applicationInfo.targetSdkVersion + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Declares the image formats the ad view accepts.
        builder.add("mimes", "jpg,png");

        return builder.build();
    }

    /**
     * Null until IPAsyncTask finishes; getAdParams is only called after it is set, so ipv4 carries
     * the lookup result.
     */
    private String mPublicIp;

    private class IPAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... aVoid) {
            return NetworkUtil.getPublicIP();
        }

        @Override
        protected void onPostExecute(String result) {
            // The IP is stored and the ad request sent in one block under the activity's lock, so
            // the request always sees the fresh value.
            synchronized (LoadingActivity.this){
                mPublicIp = result;
                getAdContent();
            }
        }
    }

    /**
     * Cancels the timeout and reports each click URL with its placeholders replaced by
     * adEventHelper's coordinates, so "...?x=__DOWN_X__" with downX 120 becomes "...?x=120". It
     * then opens the ad's click URL in AdWebViewActivity and finishes the splash.
     */
    final void handleClickUrl(AdBean adBean, AdEventHelper adEventHelper) {
        handler.removeMessages(0);
        if (adBean.getAdStatisticEvent() != null && adBean.getAdStatisticEvent().getClickUrls() != null) {
            List<String> clickUrls = new ArrayList<>();
            for (String url : adBean.getAdStatisticEvent().getClickUrls()) {
                clickUrls.add(url.replace("__DOWN_X__", String.valueOf(adEventHelper.downX))
                        .replace("__DOWN_Y__", String.valueOf(adEventHelper.downY))
                        .replace("__UP_X__", String.valueOf(adEventHelper.upX))
                        .replace("__UP_Y__", String.valueOf(adEventHelper.upY)));
            }
            AdStatisticUtils.statisticEvent(this, clickUrls);
        }
        startActivity(AdWebViewActivity.newIntent(this, adBean.getClickUrl(), adBean));
        finish();
    }

    /**
     * Finishing after starting LL1Activity keeps back from returning to the splash.
     */
    final void launchGame() {
        Intent intent = new Intent(LoadingActivity.this, LL1Activity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        // Clearing any queued message before sending means returning to this screen restarts the
        // full 2.5 s wait rather than adding a second timeout.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendMessageDelayed(handler.obtainMessage(0), DELAY_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Without this removal, the timeout could launch the game while the splash is in the
        // background; onResume arms it again.
        handler.removeMessages(0);
    }
}
