package com.dorvinex.chessapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.valledor.chess.R;

/**
 * Builds the "terms" line under the sign-in and sign-up forms; its link opens the terms page in
 * the browser.
 */
public class TermsTextBuilder {

    private static final String TERMS_URL = "https://vendor.example/pages/chess-terms-conditions";

    private final Activity activity;

    public TermsTextBuilder(Activity activity) {
        this.activity = activity;
    }

    public SpannableStringBuilder build(Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder("By continuing you agree to the ");
        int start = ssb.length();
        ssb.append("Terms & Conditions");
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL)));
            }
        }, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * The home banner's countdown line: "Ends in " and the remaining time (h:mm:ss) in bold.
     */
    public static SpannableStringBuilder build(Context context, String timeLeft) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(context.getString(R.string.banner_ends_in));
        int start = ssb.length();
        ssb.append(timeLeft);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }
}
