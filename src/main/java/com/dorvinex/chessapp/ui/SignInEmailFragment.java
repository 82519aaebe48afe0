/*
 * Lets a returning user sign in with email and password through Firebase Authentication, with
 * links to reset the password or create an account. onCreate takes the FirebaseAuth instance and
 * the deep link from the arguments. onCreateView binds the views, fills the terms text and
 * prefills the email if one was passed. Tapping sign-in checks that both fields are non-blank,
 * shows the progress bar and hands the credentials to EmailSignInHelper, which reports back
 * through onSignInError or onSaveUserFinished. On success the Player is stored on the application
 * and the next signup screen opens with the deep link. A KeyBoardViewHandler root view reports
 * keyboard visibility so the layout can hide footer views and move the sign-in button.
 */
package com.dorvinex.chessapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.handler.KeyBoardViewHandler;
import com.dorvinex.chessapp.helper.EmailSignInHelper;
import com.dorvinex.chessapp.signup.SignupActivity;
import com.dorvinex.chessapp.signup.SignupWithEmailFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.AuthListener;
import com.dorvinex.chessapp.util.TermsTextBuilder;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.ScreenName;
import com.selmetec.analytics.AnalyticsParam;

import java.util.HashMap;

public class SignInEmailFragment extends Fragment
        implements View.OnClickListener,
        EmailSignInHelper.EmailSignInCallback,
        AuthListener,
        KeyBoardViewHandler.KeyBoardViewListener
{
    private EditText          emailField;
    private EditText          passwordField;
    private RelativeLayout    signInButton;
    private FirebaseAuth      auth;
    private TextView          forgotPasswordText;
    private RelativeLayout    notRegisteredLayout;
    private TextView          signUpText;
    private ProgressBar       progressBar;
    private KeyBoardViewHandler keyboardHandler;
    private TextView          termsText;
    private String            deepLink;
    private Player            player;

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Looks up the views and routes their clicks to this fragment's onClick, which dispatches by
     * view id.
     */
    private void bindViews(View itemView) {

        emailField      = (EditText) itemView.findViewById(R.id.email_id);
        passwordField   = (EditText) itemView.findViewById(R.id.password_text);
        signInButton = (RelativeLayout) itemView.findViewById(R.id.signin_button);
        forgotPasswordText = (TextView) itemView.findViewById(R.id.forgot_password);
        notRegisteredLayout = (RelativeLayout) itemView.findViewById(R.id.notregisteredyet);
        progressBar         = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        signUpText          = (TextView) itemView.findViewById(R.id.signup_text);
        termsText           = (TextView) itemView.findViewById(R.id.terms_and_condition);
        termsText.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        signUpText.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        // A tap on the password field reaches onClick, which clears any error shown on it.
        passwordField.setOnClickListener(this);
    }

    /**
     * Treats whitespace-only text as empty, so "   " fails the check the same as "".
     */
    private boolean isFieldEmpty(EditText textField) {
        String text = textField.getText().toString();
        if(text.trim().length() == 0)
            return true;

        return false;
    }

    /**
     * Stores the email to prefill and the deep link under "emailid" and "deeplink". A null or
     * empty email leaves the field blank.
     */
    public static SignInEmailFragment newInstance(String email, String deepLink) {
        SignInEmailFragment f = new SignInEmailFragment();
        Bundle args = new Bundle();
        args.putString("emailid", email);
        args.putString("deeplink", deepLink);
        f.setArguments(args);

        return f;
    }

    private void setupTermsText() {
        TermsTextBuilder builder = new TermsTextBuilder(getActivity());
        SpannableStringBuilder termsBuilder  = builder.build(getContext());
        // LinkMovementMethod makes the clickable spans in the built terms text respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(termsBuilder);
    }

    /**
     * Called by EmailSignInHelper after sign-in. The progress bar is stopped first so it clears
     * even if the fragment is detached. Then a login event with method email is logged, and a null
     * player ends the flow without moving on.
     */
    @Override
    public void onSaveUserFinished(Player player) {
        progressBar.setVisibility(View.GONE);
        if (getActivity() == null)
            return;
        logNewAnalytics(AnalyticsParam.email.name());
        AppUtils.log("on save user finish " + player);
        progressBar.setVisibility(View.GONE);

        if (player == null)
            return;

        // The player is kept on the fragment and on MyApplication before navigating, so later
        // screens can read it from the application.
        this.player = player;
        ((MyApplication)(getActivity().getApplication())).setPlayer(player);

        SignupActivity.startNextScreen( getActivity(), player, deepLink);
    }

    /**
     * When the keyboard shows, the not-registered footer and terms are hidden and the sign-in
     * button is animated with zero offsets. When it hides, they reappear and 40, 40 and 20 dp,
     * converted to pixels, are passed instead.
     */
    @Override
    public void onKeyboardStateChanged(boolean isKeyboardVisible) {
        if(isKeyboardVisible){
            notRegisteredLayout.setVisibility(View.INVISIBLE);
            termsText.setVisibility(View.GONE);

            KeyBoardViewHandler.animateViews(isKeyboardVisible,
                    0,
                    0,
                    0,
                    signInButton,
                    R.id.notregisteredyet,
                    12,
                    2,
                    getContext());
        }
        else {
            notRegisteredLayout.setVisibility(View.VISIBLE);
            termsText.setVisibility(View.VISIBLE);

            KeyBoardViewHandler.animateViews(isKeyboardVisible,
                    AppUtils.dpToPx(40, getContext()),
                    AppUtils.dpToPx(40, getContext()),
                    AppUtils.dpToPx(20, getContext()),
                    signInButton,
                    R.id.notregisteredyet,
                    -1,
                    2,
                    getContext());
        }
    }

    /**
     * Logs a login event whose method parameter names the sign-in route. requireContext throws if
     * the fragment is detached, so onSaveUserFinished checks getActivity before calling this.
     */
    void logNewAnalytics(String method) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(AnalyticsParam.method.name(), method);
        AppUtils.logEvent( requireContext(),  AnalyticsParam.login.name(), params);
    }

    /**
     * Bad email format and wrong password show an error on the matching field, and an unknown user
     * gets a long toast. Any other code only hides the progress bar.
     */
    @Override
    public void onSignInError(String code) {
        progressBar.setVisibility(View.GONE);
        // The progress bar is hidden before this check so it never stays spinning once the
        // fragment has lost its context.
        if(getContext() == null)
            return;
        if("ERROR_INVALID_EMAIL".equals(code)) {
            emailField.setError(getString(R.string.email_address_badly_formatted));
        }
        else if("ERROR_WRONG_PASSWORD".equals(code)) {
            passwordField.setError(getString(R.string.invalid_password));
        }
        else if("ERROR_USER_NOT_FOUND".equals(code)) {
            Toast.makeText(getContext(), R.string.no_user_record_corresponding_to_this_email, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.signin_button:
                hideKeyboard();

                Editable email      = emailField.getText();
                Editable password   = passwordField.getText();

                // Email is checked before password, so only the first blank field gets the error.
                if(isFieldEmpty(emailField)) {
                    emailField.setError(getString(R.string.this_field_canot_be_blank));
                }
                else if(isFieldEmpty(passwordField)) {
                    passwordField.setError(getString(R.string.this_field_canot_be_blank));
                }
                else  {
                    // The email is trimmed, while the password is passed exactly as typed. A new
                    // helper is built for each attempt, with this fragment as both callback and
                    // auth listener.
                    if(getActivity() != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        EmailSignInHelper helper = new EmailSignInHelper(auth, this, this, getActivity());
                        helper.signIn(email.toString().trim(),
                                password.toString(),
                                getContext(),
                                deepLink);

                    }
                }


                break;
            case R.id.forgot_password:
                // Opens the reset screen with the typed email and the deep link. It replaces this
                // fragment in content_main and is added to the back stack, so Back returns here.
                ForgotPasswordFragment fragment = ForgotPasswordFragment.newInstance(emailField.getText().toString(), deepLink);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_main, fragment).addToBackStack(null).commit();

                break;
            case R.id.password_text:
                passwordField.setError(null);
                break;
            case R.id.signup_text:
                // Same pattern for account creation, carrying the typed email over to the signup
                // form.
                SignupWithEmailFragment signupFragment = SignupWithEmailFragment.newInstance(emailField.getText().toString(), deepLink);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_main, signupFragment).addToBackStack(null).commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth     = FirebaseAuth.getInstance();
        // Read once here, the deep link is passed on to the helper, to the reset and signup
        // screens, and to the next screen after sign-in.
        deepLink = getArguments().getString("deeplink");
        AppUtils.logScreenView( getActivity(),  ScreenName.sign_in_email.name(), "SignInWithEmail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView =  inflater.inflate(R.layout.layout_welcome_back, container, false);
        // The root view is a KeyBoardViewHandler, which calls onKeyboardStateChanged when the
        // keyboard appears or hides.
        keyboardHandler = (KeyBoardViewHandler) itemView.findViewById(R.id.main);
        keyboardHandler.setListener(this);
        bindViews(itemView);
        setupTermsText();
        String email = getArguments().getString("emailid");
        if (null != email && !email.isEmpty())
            emailField.setText(email);
        return itemView;
    }
}
