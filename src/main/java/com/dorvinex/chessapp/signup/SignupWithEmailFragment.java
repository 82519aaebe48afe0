/*
 * Drives the email sign-up screen: the user fills in name, email, password and confirmation, and a
 * tap on the sign-up button runs onClick's checks (blank fields, email format, trimmed password
 * match). attemptSignup then repeats the blank check, compares the passwords untrimmed and asks
 * Firebase to create the account. On success the display name is updated and an EmailSignInHelper,
 * given this fragment as both its listener and its callback, signs in with the same credentials.
 * onSaveUserFinished and onSignInError receive the outcome, hide the spinner, and either move on
 * or log the error. The deep link read in onCreate is passed to every onward screen, and
 * firebaseAuth must already be set in onStart before any click.
 */
package com.dorvinex.chessapp.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.handler.KeyBoardViewHandler;
import com.dorvinex.chessapp.helper.EmailSignInHelper;
import com.dorvinex.chessapp.ui.AppDialogFragment;
import com.dorvinex.chessapp.ui.SignInEmailFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.AuthListener;
import com.dorvinex.chessapp.util.TermsTextBuilder;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.ScreenName;
import com.selmetec.analytics.AnalyticsParam;

import java.util.HashMap;

public class SignupWithEmailFragment extends Fragment implements View.OnClickListener, AuthListener,
        EmailSignInHelper.EmailSignInCallback, KeyBoardViewHandler.KeyBoardViewListener {


    /**
     * Assigned in onStart and used only by signUpWithEmail to create the account and read the new
     * current user.
     */
    private FirebaseAuth firebaseAuth;

    private boolean isSubmitting = false;


    TextView termsTextView, signInTextView;


    EditText nameText, emailText, passwordText, confirmPasswordText;
    RelativeLayout signUpButton, alreadyHaveAccountLayout;
    private ImageView backButton;
    private ProgressBar progressBar;
    private KeyBoardViewHandler keyBoardView;
    /**
     * Read from the "deeplink" argument in onCreate and passed on unchanged to the sign-in helper,
     * SignInEmailFragment and SignupActivity.startNextScreen.
     */
    private String deepLink;

    /**
     * Set only in onSaveUserFinished, and only once the returned player passes isPlayerValid.
     */
    private Player player;

    private ScrollView scrollView;

    public SignupWithEmailFragment() {
    }


    /**
     * The || chain short-circuits, so fields are checked in order and only the first blank one
     * gets an error mark; with name and email both blank, only nameText shows the error and the
     * form is reported invalid.
     */
    private boolean isFormValid() {
        return !(validateNotBlank(nameText) || validateNotBlank(emailText) || validateNotBlank(passwordText) || validateNotBlank(confirmPasswordText));
    }


    // Checks whether the player object have minimum data to login.
    private boolean isPlayerValid(Player player) {
        // Expects a non-null player, since the first call is made on it directly; a player with an
        // id but neither user name nor display name is rejected.
        return player.getPlayerId() != null && (player.getUserName() != null || player.getDisplayName() != null);
    }

    private void signUpWithEmail(final String emailId, final String password) {
        // The call is asynchronous and the listener is bound to the activity, so the task library
        // drops it if that activity stops before the result arrives.
        firebaseAuth.createUserWithEmailAndPassword(emailId, password)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {
                            // Account created: set the display name, then sign in
                            firebaseAuth.getCurrentUser().updateProfile(
                                    new UserProfileChangeRequest.Builder()
                                            .setDisplayName(nameText.getText().toString())
                                            .build());

                            // The result can arrive after the fragment has been detached; without
                            // this guard, getActivity() and getContext() would be null for the
                            // helper.
                            if (getActivity() != null) {
                                // The fragment is passed twice because it implements both
                                // interfaces the helper reports to, so the sign-in outcome comes
                                // back to this class.
                                EmailSignInHelper emailSignInHelper = new EmailSignInHelper(firebaseAuth, SignupWithEmailFragment.this, SignupWithEmailFragment.this, getActivity());
                                emailSignInHelper.signIn(emailId, password, getContext(), deepLink);
                            }


                        } else {
                            // Any failure hides the spinner. Exceptions other than the two handled
                            // below show their message in a dialog.
                            progressBar.setVisibility(View.GONE);

                            // FirebaseAuthWeakPasswordException is a subclass of
                            // FirebaseAuthInvalidCredentialsException, so it has to be told apart
                            // inside this branch; a password the server rejects as weak marks both
                            // password fields, and any other invalid-credentials error marks the
                            // email field.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {

                                if (task.getException() instanceof FirebaseAuthWeakPasswordException)
                                {
                                    passwordText.setError(getString(R.string.password_must_be_six_char));
                                    confirmPasswordText.setError(getString(R.string.password_must_be_six_char));
                                }
                                else {
                                    emailText.setError(getString(R.string.email_address_badly_formatted));
                                }

                            } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {

                                // A collision means the email already has an account, so a fixed
                                // message is shown instead of the exception text.
                                AppDialogFragment appDialogFragment = AppDialogFragment.newInstance(null, getString(R.string.alert),
                                        getString(R.string.already_used_email), R.string.btn_ok, -1, -1);
                                appDialogFragment.show(getActivity().getSupportFragmentManager(), "email_already_registered");
                            } else if (getActivity() != null) {

                                // Any other failure shows the exception's localized message, and
                                // only while the fragment is still attached.
                                AppDialogFragment appDialogFragment = AppDialogFragment.newInstance(null, getString(R.string.alert),
                                        task.getException().getLocalizedMessage(), R.string.btn_ok, -1, -1);
                                appDialogFragment.show(getActivity().getSupportFragmentManager(), "sign_up_failed");
                            }


                        }


                    }
                });
    }


    /**
     * Re-checks the blank fields and the password match but not the email format, which onClick
     * checks first. Passwords are compared and sent as typed; only the email is trimmed.
     */
    private void attemptSignup() {

        scrollView.scrollTo(0, getView().getBottom());
        hideKeyboard();

        Editable emailTextData = emailText.getText();
        Editable passwordTextData = passwordText.getText();
        Editable confirmPasswordTextData = confirmPasswordText.getText();


        if (isFormValid()) {

            // onClick compared the trimmed passwords, so "abc " and "abc" pass there but fail here
            // and get the mismatch error.
            if (passwordTextData.toString().equals(confirmPasswordTextData.toString())) {

                signUpWithEmail(emailTextData.toString().trim(), passwordTextData.toString());

                // The spinner stays visible until onComplete, onSaveUserFinished or onSignInError
                // hides it.
                progressBar.setVisibility(View.VISIBLE);

            } else {
                confirmPasswordText.setError(getString(R.string.password_do_not_match));
            }

        }
    }


    private void hideKeyboard() {

        // Only hide the keyboard if some view has focus
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            // Uses the focused view's window token to close the soft keyboard; flag 0 means no
            // special hide conditions.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }


    /**
     * Must run on the freshly inflated root before any other use of these fields; only the sign-in
     * text, back button and sign-up button get this fragment as their click listener.
     */
    private void bindViews(View view) {
        scrollView = view.findViewById(R.id.scrollview);
        termsTextView = view.findViewById(R.id.terms_and_condition);

        nameText = view.findViewById(R.id.name_text);
        emailText = view.findViewById(R.id.emailid_text);
        passwordText = view.findViewById(R.id.password_text);
        confirmPasswordText = view.findViewById(R.id.confrim_password_text);
        signUpButton = view.findViewById(R.id.signup_button);
        alreadyHaveAccountLayout = view.findViewById(R.id.alredyhaveacclayout);
        progressBar = view.findViewById(R.id.progress_bar);
        backButton = view.findViewById(R.id.back);
        signInTextView = view.findViewById(R.id.signin_text);

        signInTextView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
    }

    /**
     * Returns true when the field is blank, the reverse of its name's sense, and marks the error
     * as a side effect; input of only spaces counts as blank after trimming.
     */
    private boolean validateNotBlank(EditText editText) {
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError(getString(R.string.this_field_canot_be_blank));
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The email may be null; onCreateView prefills only a non-empty value, and onCreate reads the
     * deep link from the same bundle.
     */
    public static SignupWithEmailFragment newInstance(String userEmailId, String deepLink) {

        SignupWithEmailFragment fragment = new SignupWithEmailFragment();
        Bundle args = new Bundle();
        args.putString("emailid", userEmailId);
        args.putString("deeplink", deepLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveUserFinished(Player player) {
        // The callback can arrive after the fragment has been detached, when none of the
        // activity-based steps below could run.
        if (getActivity() == null)
            return;
        logNewAnalytics(AnalyticsParam.email.name());

        progressBar.setVisibility(View.GONE);

        // With an invalid player the spinner is still hidden, but the user stays on this screen
        // with no further feedback.
        if (isPlayerValid(player)) {

            this.player = player;
            ((MyApplication) getActivity().getApplication()).setPlayer(player);
            SignupActivity.startNextScreen(getActivity(), player, deepLink);
        }
    }

    @Override
    public void onKeyboardStateChanged(boolean isOpen) {
        // When the keyboard opens, the terms text and the sign-in link are hidden and the button
        // is animated with zero margins and the parent-bottom rule. When it closes, they are shown
        // again and the button gets margins of 40, 22 and 60 dp, converted to pixels, with -1 in
        // place of the rule.
        if (isOpen) {


            termsTextView.setVisibility(View.INVISIBLE);
            alreadyHaveAccountLayout.setVisibility(View.INVISIBLE);

            KeyBoardViewHandler.animateViews(isOpen, 0, 0, 0, signUpButton, R.id.alredyhaveacclayout, RelativeLayout.ALIGN_PARENT_BOTTOM, 2, getContext());
        } else {


            termsTextView.setVisibility(View.VISIBLE);
            alreadyHaveAccountLayout.setVisibility(View.VISIBLE);

            float marginTop = AppUtils.dpToPixels(40, getContext());
            float marginBottom = AppUtils.dpToPixels(60, getContext());
            float marginHorizontal = AppUtils.dpToPixels(22, getContext());
            KeyBoardViewHandler.animateViews(isOpen, marginTop, marginHorizontal, marginBottom, signUpButton, R.id.alredyhaveacclayout, -1, 2, getContext());
        }

    }

    /**
     * Logs a "login" event whose "method" parameter is the given auth type; requireContext throws
     * if the fragment is detached.
     */
    void logNewAnalytics(String authType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(AnalyticsParam.method.name(), authType);
        AppUtils.logEvent(requireContext(), AnalyticsParam.login.name(), params);
    }


    @Override
    public void onSignInError(String error) {
        // The error is only logged under "err_sign_up"; nothing is shown to the user apart from
        // the spinner disappearing.
        progressBar.setVisibility(View.GONE);
        AppUtils.logEvent(getContext(), "err_sign_up", error);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signin_text:
                // The current email text is handed over so the sign-in screen can start with it;
                // adding to the back stack lets back return to this form.
                SignInEmailFragment signInEmailFragment = SignInEmailFragment.
                        newInstance(emailText.getText().toString(), deepLink);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_main, signInEmailFragment)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.signup_button:

                scrollView.scrollTo(0, getView().getBottom());
                hideKeyboard();

                Editable emailTextData = emailText.getText();
                Editable passwordTextData = passwordText.getText();
                Editable confirmPasswordTextData = confirmPasswordText.getText();


                // Blank fields are checked first, then the untrimmed email against the pattern,
                // then the trimmed passwords; attemptSignup runs only when all three pass.
                if (isFormValid()) {

                    if (isValidEmail(emailTextData)) {
                        if (passwordTextData.toString().trim().equals(confirmPasswordTextData.toString().trim())) {

                            attemptSignup();

                        } else {
                            confirmPasswordText.setError(getString(R.string.password_do_not_match));
                        }
                    } else {
                        emailText.setError(getString(R.string.email_address_badly_formatted));
                    }


                }

                break;
            case R.id.back:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was created through newInstance; the
        // bare constructor alone would fail here.
        deepLink = getArguments().getString("deeplink");
        AppUtils.logScreen(getActivity(), ScreenName.sign_up.name(), "SignupWithEmailFragment");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.signup_with_email, container, false);
        bindViews(rootLayout);
        // The root layout's main view must be a KeyBoardViewHandler, and registering this fragment
        // routes keyboard changes to onKeyboardStateChanged.
        keyBoardView = rootLayout.findViewById(R.id.main);
        keyBoardView.setListener(this);


        SpannableStringBuilder ssb = new TermsTextBuilder(getActivity()).build(getContext());

        // LinkMovementMethod is what makes clickable spans in the built terms text respond to
        // taps.
        termsTextView.setMovementMethod(new LinkMovementMethod());
        termsTextView.setText(ssb);
        String emailId = getArguments().getString("emailid");
        if (emailId != null && !emailId.isEmpty()) {
            emailText.setText(emailId);
        }


        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched on every start, and kept for signUpWithEmail, which needs it by the time the
        // button is tapped.
        firebaseAuth = FirebaseAuth.getInstance();
    }

}
