/*
 * Launch screen that plays a trimmed Lottie animation, then routes the user. When the animation
 * ends, it asks Firebase Dynamic Links for a pending link in the launching intent. On success or
 * failure it calls startGameScreen with the link text, or null. Based on the "isappintroshown"
 * flag read in onCreate, startGameScreen either swaps in the intro fragment or opens
 * SignupActivity and finishes.
 */
package com.dorvinex.chessapp.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.valledor.chess.R;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.signup.SignupActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.intro.IntroFragments;

/**
 * Splash screen. After the animation, the sign up screen is opened if the app intro was already shown,
 * otherwise the intro fragment is displayed.
 */

public class SplashActivity extends AppCompatActivity{

    private LottieAnimationView splashAnimation;
    /**
     * Read once in onCreate from "isappintroshown", defaulting to false, so a first launch shows
     * the intro.
     */
    private boolean introShown;

    private void startAppIntro(String deeplink){
        Log.d("SplashActivity","start app intro");
        // The intro fragment goes into the container while this activity stays open.
        splashAnimation.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_board_notif, IntroFragments.newInstance(deeplink))
                .commit();
    }

    private void startGameScreen(String deeplink){
        Log.d("SplashActivity","startGameScreen");
        if(!introShown){
            startAppIntro(deeplink);
        } else {
            Log.d("SplashActivity","startsignupactivity");
            // Only this route finishes the splash; the intro route keeps it as the fragment's
            // host.
            startSignUpActivity(SplashActivity.this,deeplink);
            finish();
        }
    }

    /**
     * Static so other screens can open sign-up too. FLAG_ACTIVITY_CLEAR_TOP reuses an existing
     * SignupActivity in the task and clears the activities above it. The deeplink extra may be
     * null.
     */
    public static void startSignUpActivity(Context ctx,String deeplink){
        Log.d("SplashActivity","startSignUpActivity: context = "+ctx);
        Intent intent = new Intent(ctx, SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("deeplink",deeplink);
        ctx.startActivity(intent);
    }

    void handleDynamicLink(){
        // The lookup is asynchronous, and the listeners are registered with this activity, so the
        // Tasks API removes them when the activity stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Log.d("SplashActivity","onSuccess: pendingDynamicLinkData = "+pendingDynamicLinkData);
                        // No pending link and a failed lookup both end in startGameScreen(null),
                        // so routing happens on every completed lookup.
                        if(pendingDynamicLinkData != null){
                            Uri deeplink = pendingDynamicLinkData.getLink();
                            Log.d("SplashActivity","deeplink = "+deeplink);
                            startGameScreen(deeplink.toString());
                        } else {
                            startGameScreen(null);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("SplashActivity", "getDynamicLink:onFailure", e);
                        startGameScreen(null);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initLog();
        // Set up before any layout or preference work on this screen.
        ApiKeyProvider.initialize(SplashActivity.this);
        setContentView(R.layout.activity_board_notif);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.getString("playerage",null);
        introShown = pref.getBoolean("isappintroshown",false);
        splashAnimation = findViewById(R.id.splashanim);
        splashAnimation.setMinFrame(15);
        splashAnimation.setMaxFrame(110);
        splashAnimation.setSpeed(1.5f);
        splashAnimation.playAnimation();
        // Added just after playAnimation on the same thread, yet it still receives the end event,
        // which comes later.
        splashAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.d("SplashActivity","onAnimationEnd: ");
                // Link handling, and so all navigation, waits until the animation ends.
                handleDynamicLink();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }
}
