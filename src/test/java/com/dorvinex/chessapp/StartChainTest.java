/*
 * Robolectric tests that walk the start screens in the order a user meets them: splash, intro, the
 * terms step in SignupActivity, the sign-up and sign-in forms, and forgot password. Helpers build
 * the activities, put a form fragment into content_main, type into fields, read EditText errors
 * and drain the main looper. waitFor polls for work that completes on a worker thread. Accounts
 * are made through FirebaseAuth and signed out again. Results are checked as field errors, toasts,
 * dialogs, the Player stored by AppUtils, and the component and deeplink extra of the next started
 * activity.
 */
package com.dorvinex.chessapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.signup.SignupActivity;
import com.dorvinex.chessapp.signup.SignupWithEmailFragment;
import com.dorvinex.chessapp.ui.ForgotPasswordFragment;
import com.dorvinex.chessapp.ui.SignInEmailFragment;
import com.dorvinex.chessapp.ui.SplashActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.pojo.User;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selmetec.intro.IntroFragments;
import com.valledor.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The start chain: splash, intro, terms, sign-up, sign-in and forgot password, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    /** Runs the main looper until the condition holds (the splash animation loads on a worker thread). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, each advancing the looper clock by 200 ms and sleeping 20 ms of real
        // time so worker threads can post back. That is 20 seconds of looper time and about 2
        // seconds of wall time before the final assert fails with its message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    /**
     * Starts the splash screen and marks its window shown, as the window manager does on a device
     * (Robolectric on SDK 35 leaves it GONE, so the splash animation would never play).
     */
    private static SplashActivity splash(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // dispatchAppVisibility is not public API, so it is called by reflection on the decor
        // view's ViewRootImpl with true.
        ReflectionHelpers.callInstanceMethod(splash.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return splash;
    }

    private static void idle() {
        // Unlike the OnlineMoreTest helper, this runs only tasks already due and never advances
        // the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SignupActivity signupWith(Fragment fragment) {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // commitNow applies the replace synchronously, so the form's views can be found as soon as
        // this returns.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commitNow();
        return activity;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static CharSequence error(View root, int id) {
        // getError is null when no error is set, so assertions compare it directly with the
        // expected string.
        return ((EditText) root.findViewById(id)).getError();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** An account in the FirebaseAuth stand-in, signed out again. */
    private static String account(String email, String password) {
        // Creating the user signs it in, so the uid is read before signOut, after which
        // getCurrentUser no longer returns it.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        return uid;
    }

    @Test
    public void splashShowsIntroOnFirstRun() throws Exception {
        SplashActivity splash = splash(null);
        // Without the isappintroshown preference the splash shows IntroFragments in
        // fragment_container_board_notif and hides its animation view.
        waitFor(() -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment_container_board_notif) instanceof IntroFragments);
        assertEquals(View.GONE, splash.findViewById(R.id.splashanim).getVisibility());
    }

    @Test
    public void splashOpensSignupWithTheLinkOnLaterRuns() throws Exception {
        // With the preference set, the splash starts SignupActivity instead and copies the launch
        // intent's data link into the deeplink extra.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isappintroshown", true).commit();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .setData(Uri.parse("https://play.example/challenge?id=42"));
        SplashActivity splash = splash(launch);
        // The splash finishes after starting the next activity, so isFinishing marks the point at
        // which the started intent can be read.
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://play.example/challenge?id=42", next.getStringExtra("deeplink"));
    }

    /** The fields' hints, else the views' words, as a user reads them. */
    private static String words(View root, int... ids) {
        // An EditText contributes its hint and any other TextView its text, each followed by '|'.
        // The expected string therefore lists the fields in argument order and ends with a
        // trailing bar.
        StringBuilder words = new StringBuilder();
        for (int id : ids) {
            TextView view = root.findViewById(id);
            words.append(view instanceof EditText ? view.getHint() : view.getText()).append('|');
        }
        return words.toString();
    }

    @Test
    public void termsNeedTheAgeBoxThenTheFormsNameTheirFields() {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // The positive button does nothing while the age box is unticked, so signup_button still
        // does not exist.
        activity.findViewById(R.id.possitivebtn).performClick();
        idle();
        assertNull(activity.findViewById(R.id.signup_button));
        activity.findViewById(R.id.ageconfirm).performClick();
        activity.findViewById(R.id.possitivebtn).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof SignupWithEmailFragment);
        // content_main stays the same view while fragments replace each other inside it, so form
        // is reused for the sign-in words.
        View form = activity.findViewById(R.id.content_main);
        assertEquals("Your name|Email address|Password|Confirm password|Already have an account? Sign in|", words(form,
                R.id.name_text, R.id.emailid_text, R.id.password_text, R.id.confrim_password_text, R.id.signin_text));
        form.findViewById(R.id.signin_text).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof SignInEmailFragment);
        assertEquals("Email address|Password|New here? Sign up|", words(form, R.id.email_id, R.id.password_text, R.id.signup_text));
    }

    @Test
    public void signupFormShowsEachInputError() {
        // The existing account makes the duplicate-email case at the end of this test fail.
        account("taken@start.test", "secret1");
        SignupActivity activity = signupWith(SignupWithEmailFragment.newInstance(null, null));
        View form = activity.findViewById(R.id.content_main);
        View button = form.findViewById(R.id.signup_button);
        // With every field empty, the first error lands on the name field; it is set
        // synchronously, so no idle is needed before the check.
        button.performClick();
        assertEquals(string(R.string.this_field_canot_be_blank), error(form, R.id.name_text));

        type(form, R.id.name_text, "Ann Lee");
        // An email with no at sign fails the format check while the other fields are valid.
        type(form, R.id.emailid_text, "ann.example.com");
        type(form, R.id.password_text, "secret1");
        type(form, R.id.confrim_password_text, "secret1");
        button.performClick();
        assertEquals(string(R.string.email_address_badly_formatted), error(form, R.id.emailid_text));

        type(form, R.id.emailid_text, "ann@start.test");
        // Only the confirmation differs here, so the mismatch error lands on
        // confrim_password_text.
        type(form, R.id.confrim_password_text, "secret2");
        button.performClick();
        assertEquals(string(R.string.password_do_not_match), error(form, R.id.confrim_password_text));

        // Matching three-character passwords are rejected with password_must_be_six_char on the
        // password field, and no user is created.
        type(form, R.id.password_text, "abc");
        type(form, R.id.confrim_password_text, "abc");
        button.performClick();
        idle();
        assertEquals(string(R.string.password_must_be_six_char), error(form, R.id.password_text));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A valid form with the taken email shows a dialog tagged email_already_registered with
        // the already_used_email message and starts no activity.
        type(form, R.id.emailid_text, "taken@start.test");
        type(form, R.id.password_text, "secret1");
        type(form, R.id.confrim_password_text, "secret1");
        button.performClick();
        idle();
        DialogFragment used = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("email_already_registered");
        assertNotNull(used);
        assertEquals(string(R.string.already_used_email),
                ((TextView) used.getDialog().findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signupRefusesPasswordsThatDifferOnlyInASpace() {
        // Signing out first means the final assertNull reflects only what this test's click did.
        FirebaseAuth.getInstance().signOut();
        SignupActivity activity = signupWith(SignupWithEmailFragment.newInstance(null, null));
        View form = activity.findViewById(R.id.content_main);
        type(form, R.id.name_text, "Gus Hale");
        type(form, R.id.emailid_text, "g5a@m51.test");
        // The password has a trailing space and the confirmation does not; the form must report a
        // mismatch rather than treat them as equal.
        type(form, R.id.password_text, "secret1 ");
        type(form, R.id.confrim_password_text, "secret1");
        form.findViewById(R.id.signup_button).performClick();
        idle();
        assertEquals(string(R.string.password_do_not_match), error(form, R.id.confrim_password_text));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signupCreatesAccountStoresPlayerAndGoesOn() {
        // The second argument is a deeplink that the form passes on to MainActivity.
        SignupActivity activity = signupWith(SignupWithEmailFragment.newInstance(null, "https://play.example/x"));
        View form = activity.findViewById(R.id.content_main);
        type(form, R.id.name_text, "Dee Fox");
        type(form, R.id.emailid_text, "dee@start.test");
        type(form, R.id.password_text, "secret1");
        type(form, R.id.confrim_password_text, "secret1");
        form.findViewById(R.id.signup_button).performClick();
        idle();
        // On success, the signed-in uid becomes the stored player's id, the email is stored with
        // it, MainActivity starts with the deeplink, and SignupActivity finishes.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("dee@start.test", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        Player stored = AppUtils.getPlayer(activity);
        assertEquals(uid, stored.getPlayerId());
        assertEquals("dee@start.test", stored.getEmail());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dorvinex.chessapp.ui.MainActivity", next.getComponent().getClassName());
        assertEquals("https://play.example/x", next.getStringExtra("deeplink"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInShowsErrorsThenStoresThePlayer() {
        String uid = account("eve@start.test", "secret1");
        // The database is reset after the account exists, and the profile is written under
        // users/<uid>; sign-in is expected to load the display name Eve from there.
        FirebaseDatabase.resetForTests();
        User user = new User();
        user.setPlayerinfo(new Player().setPlayerId(uid).setDisplayName("Eve"));
        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(user);
        SignupActivity activity = signupWith(SignInEmailFragment.newInstance(null, null));
        View form = activity.findViewById(R.id.content_main);

        type(form, R.id.email_id, "nobody@start.test");
        type(form, R.id.password_text, "secret1");
        form.findViewById(R.id.signin_button).performClick();
        idle();
        // An unknown email is reported as a toast, not as a field error.
        assertEquals(string(R.string.no_user_record_corresponding_to_this_email), ShadowToast.getTextOfLatestToast());

        type(form, R.id.email_id, "eve@start.test");
        type(form, R.id.password_text, "wrong12");
        form.findViewById(R.id.signin_button).performClick();
        idle();
        // A wrong password for a known email sets an error on the password field and stores no
        // player.
        assertEquals(string(R.string.invalid_password), error(form, R.id.password_text));
        assertNull(AppUtils.getPlayer(activity));

        type(form, R.id.password_text, "secret1");
        form.findViewById(R.id.signin_button).performClick();
        idle();
        assertEquals("Eve", AppUtils.getPlayer(activity).getDisplayName());
        assertEquals("com.dorvinex.chessapp.ui.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordSendsResetForTheAddressGiven() {
        account("fay@start.test", "secret1");
        // The first argument prefills the email, which the forgot-password screen takes over.
        SignupActivity activity = signupWith(SignInEmailFragment.newInstance("fay@start.test", null));
        activity.findViewById(R.id.forgot_password).performClick();
        idle();
        Fragment forgot = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(forgot instanceof ForgotPasswordFragment);
        ViewGroup root = (ViewGroup) forgot.getView();
        // The forgot screen's root has the prefilled email field as child 0 and the send button as
        // child 1.
        assertEquals("fay@start.test", ((EditText) root.getChildAt(0)).getText().toString());
        root.getChildAt(1).performClick();
        idle();
        // The reset toast names the address, and the flow returns to the sign-in form.
        assertEquals("Password reset mail sent to fay@start.test", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof SignInEmailFragment);
    }

    @Test
    public void forgotPasswordLeftBeforeTheAnswerStaysOnSignIn() {
        account("gil@start.test", "secret1");
        SignupActivity activity = signupWith(SignInEmailFragment.newInstance("gil@start.test", null));
        activity.findViewById(R.id.forgot_password).performClick();
        idle();
        ViewGroup root = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        root.getChildAt(1).performClick();
        // Back is pressed right after send and before idle delivers the reset reply; the late
        // reply must not move the screen away from sign-in.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof SignInEmailFragment);
    }
}
