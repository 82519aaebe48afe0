package com.dorvinex.chessapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dorvinex.chessapp.signup.SignupActivity;
import com.dorvinex.chessapp.ui.SplashActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.valledor.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its launcher does, in Robolectric, with the stand-in servers running, follows
 * the screens the app opens by itself and writes a picture of the one it reaches to target/app-start.png.
 * Not a test: the README's start command runs it (-Dtest=AppStart). Settings (system properties):
 * start.laterRun=true (the intro was shown before), start.link=URI (a link in the launch intent), start.player=NAME
 * (a player of that name signs up through the app's email sign-up before the start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        if (Boolean.getBoolean("start.laterRun"))
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("isappintroshown", true).commit();
        String name = System.getProperty("start.player");
        if (name != null)
            signUp(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (System.getProperty("start.link") != null)
            intent.setData(Uri.parse(System.getProperty("start.link")));
        Activity screen = show(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
        for (int second = 0; second < 15; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);    // the splash animation loads on a worker thread
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = show(Robolectric.buildActivity(cls, next).setup().get());
                System.out.println("[AppStart] opened " + cls.getName());
            }
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/app-start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[AppStart] reached " + screen.getClass().getName() + "; picture: " + out.getAbsolutePath());
    }

    /**
     * Signs up as a new user does (the terms, then the email form), leaving what that leaves: the account in
     * the Auth stand-in, signed in, users/<id>/playerinfo and the stored player.
     */
    private static void signUp(String name) {
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        Activity signup = controller.get();
        signup.findViewById(R.id.ageconfirm).performClick();
        signup.findViewById(R.id.possitivebtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) signup.findViewById(R.id.name_text)).setText(name);
        ((EditText) signup.findViewById(R.id.emailid_text)).setText(name.replaceAll("\\W", "") + "@example.com");
        ((EditText) signup.findViewById(R.id.password_text)).setText("secret1");
        ((EditText) signup.findViewById(R.id.confrim_password_text)).setText("secret1");
        signup.findViewById(R.id.signup_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(signup).getNextStartedActivity();    // the main screen it opens: the start below reaches it
        controller.pause().stop().destroy();          // it finished itself
        System.out.println("[AppStart] signed up " + name + " as " + AppUtils.getPlayer(signup).getPlayerId());
    }

    /** Robolectric leaves a new window invisible to its views (no animation would run): show it as a device does. */
    private static Activity show(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return activity;
    }
}
