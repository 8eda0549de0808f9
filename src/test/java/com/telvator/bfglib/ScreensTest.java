/*
 * Robolectric tests that drive the library's user-facing screens from the example game activity:
 * the rating prompt and its survey, the branding screen, the in-app web browser, the more-games
 * offer, store-link navigation and the newsletter mail. Each test starts from reset library state
 * and a running PublisherServices that the settings point at, and the game is resumed only once
 * those settings carry a review_url. A Recorder registered on the default notification center
 * captures posted notification names. Dialog fragments are found by their tag after the main
 * looper is drained, and requests the library sends to PublisherServices are checked by path and
 * parameters.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.example.ExampleGame;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PublisherServices;

/** The screens of the library, driven from the example game. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Records the names of the notifications it observes. */
    public static class Recorder {
        /**
         * Names in the order they were delivered; JUnit builds a new test instance per test, so
         * every test starts with an empty list.
         */
        public final List<String> names = new ArrayList<>();

        /**
         * The notification center is given the method name "note" when observing, so renaming this
         * method or changing its parameter breaks the registration.
         */
        public void note(NSNotification n) {
            names.add(n.getName());
        }
    }

    private PublisherServices services;
    private ExampleGame game;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Clears library state left by an earlier test before anything new starts.
        BfgTestSupport.reset();
        services = PublisherServices.start();
        ActivityController<ExampleGame> c = Robolectric.buildActivity(ExampleGame.class).create();
        // Runs after create() and before start().resume(), so the startup work that resume
        // triggers goes to the local services.
        services.pointSettingsAtMe();
        game = c.start().resume().get();
        // Blocks until the delivered settings hold a review_url, so tests that press Rate find it
        // already set.
        BfgTestSupport.idleUntil(() -> bfgSettings.getString("review_url", null) != null);
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        services.stop();
    }

    private static void idle() {
        // Fragment transactions, dialog dismissals and posted callbacks only take effect once the
        // main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void observe(String name) {
        NSNotificationCenter.defaultCenter().addObserver(recorder, "note", name, null);
    }

    /**
     * Returns null when no fragment with tag "tag" is attached, which tests use to assert that
     * nothing is shown.
     */
    private Fragment shown() {
        idle();
        return game.getSupportFragmentManager().findFragmentByTag("tag");
    }

    /** Lets an installed app handle VIEW intents of the scheme. */
    private void handle(String scheme) throws Exception {
        // The package is derived from the scheme, e.g. "market" gives "com.example.market" and
        // "com.telvator.gamesappandroidgooglefree" gives
        // "com.example.com_telvator_gamesappandroidgooglefree".
        ComponentName app = new ComponentName("com.example." + scheme.replace('.', '_'), "Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        // The filter is attached to an activity the package manager already knows, hence
        // registering the activity first.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(app, f);
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a disconnected Wi-Fi network, so connectivity checks report
        // no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void ratingPromptRateOpensTheReviewUrlAndEndsThePromptsForGood() {
        // Registered before the event so the opened notification posted with the prompt is caught.
        observe(bfgRating.BFGRATING_NOTIFICATION_RATING_ALERT_OPENED);
        bfgRating.sharedInstance().userDidSignificantEvent(game);
        bfgRating.RatingsDialogFragment prompt = (bfgRating.RatingsDialogFragment) shown();
        assertNotNull(prompt);
        TextView text = prompt.getDialog().findViewById(R.id.ratings_alert_text);
        assertEquals(game.getString(R.string.bfgratings_alert_text, bfgUtils.getAppDisplayName()),
                text.getText().toString());
        assertTrue(recorder.names.contains(bfgRating.BFGRATING_NOTIFICATION_RATING_ALERT_OPENED));

        // Rate launches a VIEW intent for the store page of this package and dismisses the prompt.
        prompt._positive_button.performClick();
        Intent review = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.telvator.bfglib", review.getDataString());
        assertNull(shown());

        // Rebuilding the rating singleton does not bring the prompt back, so the record that
        // rating happened outlives the instance.
        bfgRating.destroy();
        bfgRating.initialize();
        bfgRating.sharedInstance().userDidSignificantEvent(game);
        assertNull(shown());
    }

    @Test
    public void ratingPromptShowsOnlyWhenItsConditionsHold() {
        bfgRating rating = bfgRating.sharedInstance();
        rating.userDidSignificantEvent(game);
        bfgRating.RatingsDialogFragment prompt = (bfgRating.RatingsDialogFragment) shown();
        // While a prompt is showing, the conditions report false, so a second event cannot stack
        // another prompt.
        assertFalse("not twice at once", rating.ratingConditionsHaveBeenMet(game));

        // Later closes it and a later event prompts again
        prompt._neutral_button.performClick();
        assertNull(shown());
        // Later leaves rating_happened unset, which is why the conditions hold again.
        assertFalse(bfgSettings.getBoolean("rating_happened", false));
        assertTrue(rating.ratingConditionsHaveBeenMet(game));

        // Only the game activity qualifies; the branding activity and a plain Activity are both
        // refused.
        assertFalse("not over branding", rating.ratingConditionsHaveBeenMet(
                Robolectric.buildActivity(bfgBrandingViewController.class).get()));
        assertFalse("not on a plain activity", rating.ratingConditionsHaveBeenMet(
                Robolectric.buildActivity(android.app.Activity.class).get()));

        rating.disableRatingsPrompt();
        rating.userDidSignificantEvent(game);
        assertNull(shown());
        // Re-enabled so the offline case below is suppressed by connectivity alone.
        rating.enableRatingsPrompt();

        goOffline();
        rating.userDidSignificantEvent(game);
        assertNull(shown());
    }

    @Test
    public void surveySendsItsAnswersOnlyWhenSomethingWasAnswered() {
        bfgRating.sharedInstance().userDidSignificantEvent(game);
        ((bfgRating.RatingsDialogFragment) shown())._negative_button.performClick();
        bfgRating.SurveyDialogFragment survey = (bfgRating.SurveyDialogFragment) shown();
        assertTrue(bfgSettings.getBoolean("rating_happened", false));

        TextView request = survey.getDialog().findViewById(R.id.textview_detail_request);
        Spanned html = (Spanned) request.getText();
        assertTrue(html.toString().contains(bfgUtils.getAppDisplayName()));
        ForegroundColorSpan[] colour = html.getSpans(0, html.length(), ForegroundColorSpan.class);
        // The request text is HTML holding the app name and at least one dark-red span; colour[0]
        // fails if no span exists.
        assertEquals(game.getResources().getColor(R.color.darkred), colour[0].getForegroundColor());

        // nothing ticked or typed: thank-you, nothing sent
        survey._buttonSubmit.performClick();
        Fragment thanks = shown();
        assertTrue(thanks instanceof bfgRating.ThankYouDialogFragment);
        ((bfgRating.ThankYouDialogFragment) thanks).getDialog().findViewById(R.id.positive_button).performClick();
        assertNull(shown());
        // a plain activity cannot hold the survey: nothing is shown
        bfgRating.sharedInstance().mainMenuGiveFeedback(Robolectric.buildActivity(android.app.Activity.class).get());
        assertNull(shown());
        bfgRating.sharedInstance().mainMenuGiveFeedback(game);
        survey = (bfgRating.SurveyDialogFragment) shown();
        // The survey is answered by ticking the no-reward box and typing a comment, which decides
        // the played, recommend and comments values checked below.
        survey._checkBoxNoReward.setChecked(true);
        survey._editTextComments.setText("too hard");
        survey._buttonSubmit.performClick();
        assertTrue(shown() instanceof bfgRating.ThankYouDialogFragment);
        // Waits until PublisherServices has received the survey post, then reads its form fields.
        PublisherServices.Request sent = BfgTestSupport.idleFor(services, "/reporting/3/survey.php");
        assertEquals("0", sent.param("played"));
        assertEquals("1", sent.param("recommend"));
        assertEquals("too hard", sent.param("comments"));
        // the first, unanswered survey sent nothing (requests are sent in order)
        int surveys = 0;
        // Counts every survey request received, so a post from the first, empty survey would make
        // the count two.
        for (PublisherServices.Request r : services.received()) {
            surveys += r.path.endsWith("/survey.php") ? 1 : 0;
        }
        assertEquals(1, surveys);
    }

    private View child(ViewGroup root, Class<?> type) {
        // Scans from the last child back, so the most recently added direct child of the type
        // wins; nested views are not searched and null means none.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(root.getChildAt(i))) {
                return root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void brandingShowsItsImagesThenClosesAndATapSkips() {
        observe(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED);
        // startBranding returns true and only sends an intent, so the test builds the branding
        // activity itself from that intent.
        assertTrue(bfgManager.sharedInstance().startBranding());
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(bfgBrandingViewController.class.getName(), intent.getComponent().getClassName());

        ActivityController<bfgBrandingViewController> c =
                Robolectric.buildActivity(bfgBrandingViewController.class, intent).setup();
        ViewGroup content = c.get().findViewById(android.R.id.content);
        ImageView logo = (ImageView) child(content, ImageView.class);
        assertNotNull(logo.getDrawable());
        // The logo is drawn over a plain bfgblue colour background.
        assertEquals(game.getResources().getColor(R.color.bfgblue),
                ((android.graphics.drawable.ColorDrawable) logo.getBackground()).getColor());
        // Still open after 400 ms but finishing by 600 ms, so the automatic close falls in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        idle();
        // Exactly one completion notification has been posted once the activity is torn down and
        // the looper drained.
        assertEquals(1, recorder.names.size());

        c = Robolectric.buildActivity(bfgBrandingViewController.class, intent).setup();
        content = c.get().findViewById(android.R.id.content);
        // The second run is skipped by clicking the Button that is a direct child of the content
        // view.
        child(content, Button.class).performClick();
        idle();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void webBrowserOpensTheSupportPageAndBackClosesIt() {
        observe(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED);
        bfgManager.sharedInstance().showSupport();
        Intent intent = shadowOf(game).getNextStartedActivity();
        String url = "http://www.games-com.example/help/index.html?rn=0&style=mobile";
        // The support URL reaches the browser as the START_URL_EXTRA_KEY extra, carrying rn=0 and
        // style=mobile.
        assertEquals(url, intent.getStringExtra(bfgWebBrowser.START_URL_EXTRA_KEY));

        // no page loads here and the loading animation loops: frames (and the layout pass that holds
        // back posted messages) only when the test moves the clock
        ShadowChoreographer.setPaused(true);
        bfgWebBrowser browser = Robolectric.buildActivity(bfgWebBrowser.class, intent).setup().get();
        // The web view and Back button are found by the fixed ids 5001 and 5000 the browser gives
        // them.
        WebView web = browser.findViewById(5001);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        Button back = browser.findViewById(5000);
        assertEquals("Back", back.getText().toString());
        back.performClick();
        // With frames paused, a short clock advance is enough to run the work the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(browser.isFinishing());
        assertEquals(1, recorder.names.size());
    }

    @Test
    public void moreGamesLaunchesTheGamesAppElseOffersItsDownload() throws Exception {
        bfgManager.sharedInstance().showMoreGames();
        // With no games app installed, showMoreGames offers its download in an alert dialog.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.download_bfg_app_strategy_guide_message),
                shadowOf(offer).getMessage().toString());
        // A market handler is installed before Download is pressed so the store intent resolves.
        handle("market");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.telvator.gamesappAndroidGoogleFree",
                shadowOf(game).getNextStartedActivity().getDataString());

        // Once an app handles the games app's own scheme, showMoreGames launches it directly;
        // resetting the shadow first means a null latest dialog proves no offer appeared.
        handle("com.telvator.gamesappandroidgooglefree");
        ShadowAlertDialog.reset();
        bfgManager.sharedInstance().showMoreGames();
        assertEquals("com.telvator.gamesappandroidgooglefree://",
                shadowOf(game).getNextStartedActivity().getDataString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storeLinkNothingHandlesFallsBackToTheRetailLinkAndOfflineOpensNothing() throws Exception {
        // Makes startActivity fail for intents no installed activity resolves, so with only http
        // handled the market link cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handle("http");
        assertTrue(bfgManager.sharedInstance().navigateToURL("market://details?id=com.example.game"));
        // The market link falls back to the http store page for the same id, and navigateToURL
        // still reports true.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(game).getNextStartedActivity().getDataString());

        goOffline();
        // Offline, navigateToURL returns false, starts no activity and shows no dialog.
        assertFalse(bfgManager.sharedInstance().navigateToURL("http://127.0.0.1/"));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void taggedLinkIsFetchedOnceThenOpenedWhenItsRedirectLeadsToTheStore() throws Exception {
        // A CopyOnWriteArrayList because the server handler adds on its own thread while the test
        // reads.
        List<String> fetched = new CopyOnWriteArrayList<>();
        // Port 0 picks a free loopback port; every request is answered with a 302 to a market link
        // and no body.
        HttpServer tracker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tracker.createContext("/", ex -> {
            fetched.add(ex.getRequestURI().toString());
            ex.getResponseHeaders().set("Location", "market://details?id=com.example.game");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        tracker.start();
        try {
            // The bfg_nav_tag=BFG_REDIRECT_URL parameter marks the link as one whose redirect the
            // library fetches before opening it.
            String link = "http://127.0.0.1:" + tracker.getAddress().getPort() + "/go?bfg_nav_tag=BFG_REDIRECT_URL";
            assertTrue(bfgManager.sharedInstance().navigateToURL(link));
            // The fetch happens off the main thread, so the test waits until an activity start is
            // pending.
            BfgTestSupport.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
            // The started intent carries the original link rather than the redirect target, and
            // the tracker saw exactly one request.
            assertEquals(link, shadowOf(game).getNextStartedActivity().getDataString());
            assertEquals(1, fetched.size());
        } finally {
            // Stopped in finally so the port and server thread are released even when an assert
            // fails.
            tracker.stop(0);
        }
    }

    @Test
    public void newsletterOpensAMailChooserAndRecordsItWasSent() {
        bfgSplash.displayNewsletter(game);
        // The mail intent is wrapped in a chooser started for result and carried as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(game.getString(R.string.newsletter_emailaddress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(game.getString(R.string.newsletter_emailtitle), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Game: " + bfgUtils.lastPartOfBundleIdentifier()));
        assertTrue(text.contains("Device: " + bfgUtils.bfgUDID()));
        // The newsletter counts as sent as soon as the chooser is launched, with no result
        // delivered.
        assertTrue(bfgSplash.getNewsletterSent());
    }
}
