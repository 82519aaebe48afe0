/*
 * Shows the terms page in a WebView above an age-confirmation checkbox and two buttons. The
 * positive button does something only when the box is checked: it replaces content_main with an
 * empty SignupWithEmailFragment, carrying the deep link, and adds it to the back stack. The
 * negative button, and any other click, goes back. A screen view is logged in onCreate, and an
 * "agreement" event with the parameters set in onCreateView is logged each time the fragment
 * stops.
 */
package com.dorvinex.chessapp.signup;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ScreenName;

import java.util.HashMap;

public class TermsConditionDialogFragment extends Fragment implements View.OnClickListener {

    private CheckBox ageCheckBox;
    private String deepLink;

    private void loadTermsPage(WebView webView) {
        webView.loadUrl("https://vendor.example/pages/chess-terms-conditions");
    }

    /**
     * Stores the deep link under "deeplink", where onCreate reads it; the result is typed as
     * Fragment.
     */
    public static Fragment newInstance(String deeplink) {
        Bundle bundle = new Bundle();
        bundle.putString("deeplink", deeplink);
        Fragment fragment = new TermsConditionDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Filled in onCreateView with agreement=dialog and sent by logAgreementAnalytics whenever the
     * fragment stops.
     */
    HashMap<String, Object> analyticsParams = new HashMap<>();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.possitivebtn:
                // An unchecked box makes the positive button do nothing, with no message to the
                // user.
                if (ageCheckBox.isChecked()) {
                    AppUtils.log("clk withemail");
                    // A null email means the sign-up form opens with an empty email field.
                    SignupWithEmailFragment signupWithEmailFragment = SignupWithEmailFragment.newInstance(null, deepLink);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, signupWithEmailFragment)
                            .addToBackStack(null)
                            .commit();
                }
                break;
            case R.id.negativebtn:
            // The default label shares the negative case, so any unexpected click id also goes
            // back.
            default:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deepLink = getArguments().getString("deeplink");
        AppUtils.logScreen(getActivity(), ScreenName.agreement.name(), "TermConditionDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_tc_dialog, container, false);
        WebView webView = rootView.findViewById(R.id.terms);

        ageCheckBox = rootView.findViewById(R.id.ageconfirm);

        Button negativebtn = rootView.findViewById(R.id.negativebtn);
        Button possitivebtn = rootView.findViewById(R.id.possitivebtn);
        negativebtn.setOnClickListener(this);
        possitivebtn.setOnClickListener(this);

        loadTermsPage(webView);

        // Html.fromHtml turns the markup held in the string resource into styled text for the
        // checkbox label.
        ageCheckBox.setText(Html.fromHtml(getString(R.string.i_confirm_that_i_am_b_13_years_b_of_age_or_older)));
        analyticsParams.put("agreement", "dialog");
        return rootView;
    }

    @Override
    public void onStop() {
        // onStop runs each time the fragment leaves view, whether replaced or backgrounded, so the
        // agreement event can be logged more than once per visit.
        super.onStop();
        logAgreementAnalytics();
    }

    void logAgreementAnalytics() {
        AppUtils.logEvent(getContext(), "agreement", analyticsParams);
    }

}
