/*
 * Drives MainActivity under Robolectric against a real local HTTP Backend, covering the start-up
 * panels, Google sign-in, the account check, the version check and the store links. Each test gets
 * a fresh Backend that reports v9 as the current version, and Backend.posts records every form the
 * activity sends, in order. The start helper stores an optional mail in the shared preferences,
 * creates the activity, points its url field at the backend and advances the main looper three
 * seconds so the delayed start-up step runs. Replies come back over a real socket, so await keeps
 * idling the looper and sleeping until its condition holds.
 */
package com.obvovio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Port 0 lets the system pick a free port. v9 is also the version the app sends, so this
     * backend counts the app as current.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Registering the provider creates a default FirebaseApp before MainActivity is built. The
        // After method clears it so the next test can create it again.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        backend = new Backend(0, "v9");
    }

    @After
    public void stopBackend() {
        backend.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /** Starts the app with this mail stored (none when null), pointed at url, and lets the 3 s delay pass. */
    private MainActivity start(String storedMail, String url) {
        // Null skips the write, so the activity finds no stored mail and offers sign-up. commit
        // writes synchronously, so the value is there before the activity reads it.
        if (storedMail != null) {
            prefs().edit().putString(Config.ID, storedMail).commit();
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The url is set after creation but before the three-second idle, so the delayed step
        // posts to this backend.
        activity.url = url;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /**
     * Waits at most 200 rounds of 50 ms, about 10 s, then fails the test through the final assert
     * if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean snackbarSays(Activity activity, String message) {
        // This view exists only while a Material Snackbar is showing, so a null view means no
        // message is shown.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null && message.equals(text.getText().toString());
    }

    /**
     * Clicks the panel's first child, not the panel itself. The panel must be a ViewGroup with at
     * least one child.
     */
    private static void click(Activity activity, int panel) {
        ((ViewGroup) activity.findViewById(panel)).getChildAt(0).performClick();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Config.SHARED_PREF_NAMELOG, Context.MODE_PRIVATE);
    }

    @Test
    public void startHidesPanelsThenShowsSignUpWithoutMail() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.url = backend.url();
        assertEquals(View.GONE, activity.updatelayout.getVisibility());
        assertEquals(View.GONE, activity.signinlayout.getVisibility());
        assertEquals(View.GONE, activity.anslayout.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.signinlayout.getVisibility());
        assertTrue(backend.posts.isEmpty());
    }

    @Test
    public void signUpSendsTheGoogleAccountToTheCheck() throws Exception {
        MainActivity activity = start(null, backend.url());
        click(activity, R.id.signuplayout);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(activity.RC_SIGN_IN, signIn.requestCode);
        // A fake signed-in account comes back as the result. The check post must carry its mail,
        // display name and photo URL.
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("1", null, "ann@mail.test",
                "Ann", null, null, Uri.parse("http://127.0.0.1/ann.png"), 0L, "ann", new HashSet<>()));
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        await(() -> !backend.posts.isEmpty());
        Map<String, String> check = backend.posts.get(0);
        assertEquals("check", check.get("op"));
        assertEquals("ann@mail.test", check.get("mail"));
        assertEquals("Ann", check.get("name"));
        assertEquals("http://127.0.0.1/ann.png", check.get("img"));
    }

    @Test
    public void cancelledSignInShowsConnectivityAndSignUpAgain() throws Exception {
        MainActivity activity = start(null, backend.url());
        click(activity, R.id.signuplayout);
        // A cancelled result with no data must give exactly this connectivity text and leave the
        // sign-in panel up, with no post sent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        await(() -> snackbarSays(activity, "PLEASE CHECK YOUR CONNECTIVITY AND TRAY AGAIN LATER"));
        assertEquals(View.VISIBLE, activity.signinlayout.getVisibility());
        assertTrue(backend.posts.isEmpty());
    }

    @Test
    public void checkWelcomesNewThenOldAccountsAndAsksForTheVersionWithNilToken() throws Exception {
        MainActivity first = start("bob@mail.test", backend.url());
        await(() -> snackbarSays(first, "WELCOME TO TOUCH SPOT  ✓"));
        await(() -> backend.posts.size() == 2);
        Map<String, String> version = backend.posts.get(1);
        assertEquals("version", version.get("op"));
        assertEquals("bob@mail.test", version.get("mail"));
        assertEquals("v9", version.get("version"));
        assertEquals("nil", version.get("token"));
        assertEquals("bob@mail.test", prefs().getString(Config.ID, null));

        MainActivity again = start(null, backend.url());
        await(() -> snackbarSays(again, "WELCOME BACK TO TOUCH SPOT ✓"));
        assertEquals("bob@mail.test", prefs().getString(Config.ID, null));
    }

    @Test
    public void checkFailureAndUnreachableServerShowTheirMessages() throws Exception {
        MainActivity failed = start("", backend.url());
        await(() -> snackbarSays(failed, "Some thing went wrong plz try again later"));
        backend.stop();
        MainActivity unreachable = start("bob@mail.test", backend.url());
        await(() -> snackbarSays(unreachable, "SERVER BUSY PLEASE TRY AGAIN LATER"));
    }

    @Test
    public void currentVersionGoesOnToMainAndAnotherShowsUpdate() throws Exception {
        MainActivity current = start("cy@mail.test", backend.url());
        await(() -> current.anslayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, current.updatelayout.getVisibility());
        Backend newer = new Backend(0, "v10");
        try {
            MainActivity old = start(null, newer.url());
            await(() -> old.updatelayout.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, old.anslayout.getVisibility());
        } finally {
            newer.stop();
        }
    }

    @Test
    public void installedCompanionOpensTheProcessingScreen() throws Exception {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.alphasky";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
        MainActivity activity = start("dee@mail.test", backend.url());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(processing.class.getName(), opened.getComponent().getClassName());
        processing screen = Robolectric.buildActivity(processing.class, opened).setup().get();
        assertTrue(screen.findViewById(android.R.id.content).isShown());
    }

    private static void assertOpensStorePage(int panel, String app) {
        // No url is set and the looper is never idled, so the click lands on a panel that is still
        // GONE. performClick still runs its listener.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, panel);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app, store.getDataString());
    }

    @Test
    public void updateButtonOpensTheAppsStorePage() {
        assertOpensStorePage(R.id.updatelayout, "com.obvovio");
    }

    @Test
    public void installButtonOpensTheCompanionsStorePage() {
        // The install button lives in asnlayout, a different id from anslayout, and points to the
        // com.alphasky store page.
        assertOpensStorePage(R.id.asnlayout, "com.alphasky");
    }
}
