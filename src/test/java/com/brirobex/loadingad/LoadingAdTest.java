/*
 * Runs the splash screen and the landing page under Robolectric against a MockWebServer that plays
 * the ad server, the IP lookup, the image host and the report endpoints. Each test sets answers by
 * path, starts an activity, then drives the paused main looper: waitFor sleeps in real time so
 * OkHttp threads can finish and then runs what they posted, while later advances the simulated
 * clock to fire timed steps. Assertions read the recorded requests and the intents the activities
 * started.
 */
package com.brirobex.loadingad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.*;

import com.Level5.LadyLayton.LL1Activity;
import com.brirobex.loadingad.model.AdBean;
import com.brirobex.loadingad.util.SharedPreferencesUtil;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDownloadManager;

import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class LoadingAdTest {
    static final String GAME = LL1Activity.class.getName();
    final MockWebServer server = new MockWebServer();
    /**
     * Written on the server's threads and read on the test thread, hence the concurrent
     * collections.
     */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * host:port of the running server, set once it has started.
     */
    String host;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // A path with no answer gets an empty 200, so report URLs need no entry of their
                // own.
                return answers.getOrDefault(request.getPath(), new MockResponse());
            }
        });
        server.start();
        host = server.getHostName() + ":" + server.getPort();
        // HttpClient reads this property on each call, so every request from here on goes to this
        // server.
        System.setProperty("ad.server", "http://" + host);
        answers.put("/ip", new MockResponse().setBody("203.0.113.7"));
        // The image is served from the bytes of the test's sample file.
        answers.put("/files/ad.png", new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("stubs/files/ad.png")))));
        answerAd("", "");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Answers with the stand-in's sample ad. */
    void answerAd(String from, String to) throws Exception {
        // The {host} placeholder is replaced by the live server address first, so a from/to edit
        // can target the rest of the JSON.
        String ads = new String(Files.readAllBytes(Paths.get("stubs/ads.json"))).replace("{host}", host).replace(from, to);
        // Wrapped as a Result with code 0 and data holding the ads array, the shape HttpClient and
        // AdWrapper parse.
        answers.put("/ad", new MockResponse().setBody("{\"code\":0,\"data\":{\"ads\":" + ads + "}}"));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 800 rounds of 10 ms, about 8 s of real time, before the assertion fails.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the tasks that OkHttp callbacks posted to the main looper in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void later(long millis) {
        // Moves the simulated clock and runs the delayed main-thread tasks that fall due; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    RecordedRequest request(String path) {
        // First request for the exact path, query included, or null if none came.
        return requests.stream().filter(r -> r.getPath().equals(path)).findFirst().orElse(null);
    }

    long count(String path) {
        return requests.stream().filter(r -> r.getPath().equals(path)).count();
    }

    static LoadingActivity startShown() throws InterruptedException {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Returns once the ad is ready or the splash has already given up and is finishing.
        waitFor(() -> activity.isReady || activity.isFinishing());
        return activity;
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextName(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    static WebView webView(Activity page) {
        // The page's WebView is taken as the first child of the content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void imageAdShowsIsReportedThenTheGameStarts() throws Exception {
        LoadingActivity activity = startShown();
        assertTrue(activity.adImageView.isEnabled());
        waitFor(() -> request("/report/show") != null);
        // The agent the app saved is the one both the ad request and the show report carry.
        String userAgent = SharedPreferencesUtil.getInstance(activity).getStringParam("webview_user_agent");
        assertEquals(userAgent, request("/ad").getHeader("User-Agent"));
        assertEquals(userAgent, request("/report/show").getHeader("User-Agent"));
        // The form sent for the ad carries the address the /ip answer gave.
        assertTrue(request("/ad").getBody().readUtf8().contains("ipv4=203.0.113.7"));
        // the image showed at most the cross-fade's 300 ms ago
        later(2000);
        assertNull(next(activity));
        // No game 2000 ms after the show but a started game by 2600 ms, which bounds the time the
        // ad stays up.
        later(600);
        assertEquals(GAME, nextName(activity));
        // The show is reported once, even after the clock moved on.
        assertEquals(1, count("/report/show"));
    }

    @Test
    public void gameStartsAtOnceWithoutAnAdToShow() throws Exception {
        // Cases in turn: an empty ad list, a non-zero code, text that is not JSON, HTTP 500, an ad
        // whose show type is changed, and an unreachable server; down must come last because it
        // stops the server for good.
        for (String body : new String[]{"{\"code\":0,\"data\":{\"ads\":[]}}", "{\"code\":1}", "not json", "500", "CP", "down"}) {
            answers.put("/ad", body.equals("500") ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body));
            if (body.equals("CP")) {
                // Only the show type is changed, so the rest of the ad stays valid.
                answerAd("\"KP\"", "\"CP\"");
            } else if (body.equals("down")) {
                server.shutdown();
            }
            LoadingActivity activity = startShown();
            // The body serves as the assertion's message, naming the failing case.
            assertEquals(body, GAME, nextName(activity));
        }
        // In no case was the image fetched.
        assertEquals(0, count("/files/ad.png"));
    }

    @Test
    public void imageNotReadyInTimeStartsTheGameAndIsFetchedForTheNextLaunch() throws Exception {
        // The image request is accepted but never answered.
        answers.put("/files/ad.png", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor(() -> count("/files/ad.png") == 1);
        // 2500 ms of simulated time without the image lets the splash give up and start the game.
        later(2500);
        assertEquals(GAME, nextName(activity));
        // A second request for the same image follows after the game has started.
        waitFor(() -> count("/files/ad.png") == 2);
    }

    @Test
    public void clickReportsTheTouchAndOpensTheLandingPage() throws Exception {
        LoadingActivity activity = startShown();
        // Press at (10,20) and release at (30,40), in the view's pixels, through the view's own
        // touch handling.
        activity.adImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.adImageView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 30, 40, 0));
        // The click report path carries both recorded points.
        waitFor(() -> request("/report/click?down=10,20&up=30,40") != null);
        assertTrue(activity.isFinishing());
        Intent page = next(activity);
        // After the click, the splash's timer must not also start the game.
        later(3000);
        assertNull(next(activity));
        // Starting the landing intent loads the ad's landing URL in the page's WebView.
        AdWebViewActivity pageActivity = Robolectric.buildActivity(AdWebViewActivity.class, page).setup().get();
        assertEquals("http://" + host + "/files/landing.html", shadowOf(webView(pageActivity)).getLastLoadedUrl());
    }

    @Test
    public void clickOpensTheDeepLinkOrElseTheLandingPage() throws Exception {
        answerAd("\"deepLink\": \"\"", "\"deepLink\": \"game://open\"");
        LoadingActivity activity = startShown();
        // With a deep link set, the click starts a view intent for it.
        activity.adImageView.performClick();
        assertEquals("game://open", next(activity).getDataString());
        // From here on, an intent that no activity resolves throws instead of being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The deep link now fails to resolve, so the click falls back to the landing page.
        activity.adImageView.performClick();
        assertEquals(AdWebViewActivity.class.getName(), nextName(activity));
    }

    static AdWebViewActivity openPage(String adJson) {
        AdBean ad = new Gson().fromJson(adJson, AdBean.class);
        // newIntent packs the page URL and the Serializable ad into the intent.
        Intent intent = AdWebViewActivity.newIntent(RuntimeEnvironment.getApplication(), "http://ads.test/page", ad);
        return Robolectric.buildActivity(AdWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void landingPageOpensOtherLinksOutsideAndGoesBackThenToTheGame() {
        AdWebViewActivity page = openPage("{}");
        WebView webView = webView(page);
        // A non-web scheme is handed to an outside activity, and true keeps the WebView from
        // loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=game"));
        assertEquals("market://details?id=game", next(page).getDataString());
        // Web links return false and so load inside the WebView.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://ads.test/next"));
        boolean[] allowed = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ads.test", (origin, allow, retain) -> allowed[0] = allow);
        // Geolocation is denied for the page's origin.
        assertFalse(allowed[0]);

        shadowOf(webView).pushEntryToHistory("http://ads.test/page");
        shadowOf(webView).pushEntryToHistory("http://ads.test/next");
        // With history behind the page, back goes back inside the WebView and the key is consumed.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // onBackPressed itself leaves the page for the game rather than going back in it.
        page.onBackPressed();
        assertEquals(GAME, nextName(page));
    }

    @Test
    public void downloadIsEnqueuedUnderItsNameThenTheGameStartsForAnAdOfType1() {
        // An ad of type 1 sends the page's downloads to DownloadManager.
        AdWebViewActivity page = openPage("{\"type\":1}");
        DownloadListener listener = shadowOf(webView(page)).getDownloadListener();
        // The file is named after the content disposition's filename.
        listener.onDownloadStart("http://ads.test/get?id=1", "ua", "attachment; filename=\"x.apk\"", "application/octet-stream", 10);
        // With no filename in the disposition the file gets a fixed name.
        listener.onDownloadStart("http://ads.test/get?id=2", "ua", "attachment", "application/octet-stream", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) page.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().getPath().endsWith("/x.apk"));
        assertTrue(shadowOf(downloads.getRequest(1)).getDestination().getPath().endsWith("/apkfile"));
        // Starting a download ends the page and hands over to the game.
        assertTrue(page.isFinishing());
        assertEquals(GAME, nextName(page));
    }
}
