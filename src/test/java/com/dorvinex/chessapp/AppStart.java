package com.dorvinex.chessapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dorvinex.chessapp.ui.SplashActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * (a player of that name is stored as signed in before the start).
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
        if (name != null) {
            Player player = new Player().setPlayerId(name).setDisplayName(name);
            player.setEmail(name + "@example.com");
            AppUtils.setPlayer(RuntimeEnvironment.getApplication(), player);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (System.getProperty("start.link") != null)
            intent.setData(Uri.parse(System.getProperty("start.link")));
        Activity screen = show(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
        for (int second = 0; second < 15; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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

    /** Robolectric leaves a new window invisible to its views (no animation would run): show it as a device does. */
    private static Activity show(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return activity;
    }
}
