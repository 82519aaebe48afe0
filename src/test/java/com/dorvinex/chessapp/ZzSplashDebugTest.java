package com.dorvinex.chessapp;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.airbnb.lottie.LottieAnimationView;
import com.dorvinex.chessapp.ui.SplashActivity;
import com.valledor.chess.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZzSplashDebugTest {
    @Test
    public void debug() throws Exception {
        ShadowLog.stream = System.out;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(splash.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        LottieAnimationView v = splash.findViewById(R.id.splashanim);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            System.out.println("DBG " + i + " comp=" + (v.getComposition() != null) + " anim=" + v.isAnimating() + " frame=" + v.getFrame() + " shown=" + v.isShown() + " dvis=" + v.getDrawable().isVisible() + " enabled=" + android.animation.ValueAnimator.areAnimatorsEnabled() + " wvis=" + v.getWindowVisibility() + " att=" + v.isAttachedToWindow() + " rootwvis=" + splash.getWindow().getDecorView().getWindowVisibility() + " decorvis=" + splash.getWindow().getDecorView().getVisibility() + " appvis=" + org.robolectric.util.ReflectionHelpers.getField(splash.getWindow().getDecorView().getViewRootImpl(), "mAppVisible") + " hostvis=" + org.robolectric.util.ReflectionHelpers.callInstanceMethod(splash.getWindow().getDecorView().getViewRootImpl(), "getHostVisibility") + " frag=" + splash.getSupportFragmentManager().findFragmentById(R.id.fragment_container_board_notif));
        }
    }
}
