/*
 * Shows an email field prefilled from the "emailid" argument, with an OK button that runs
 * sendResetMail. The address is checked with SignupWithEmailFragment.isValidEmail before any
 * request goes out. The Firebase Auth reply then decides between two outcomes. On success a toast
 * shows and this fragment is popped; on failure an error is set on the field.
 */
package com.dorvinex.chessapp.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.valledor.chess.R;
import com.dorvinex.chessapp.signup.SignupWithEmailFragment;

/**
 * Sends a Firebase password reset mail to the typed address, then goes back to sign-in.
 */
public class ForgotPasswordFragment extends Fragment {

    /**
     * This field is created in onCreateView. It is read both for the address and for showing
     * errors, including from the completion callback.
     */
    private EditText emailField;

    /**
     * The email argument only prefills the field; the user can change it before sending.
     */
    public static ForgotPasswordFragment newInstance(String email, String deepLink) {
        Bundle args = new Bundle();
        args.putString("emailid", email);
        args.putString("deeplink", deepLink);
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void sendResetMail() {
        String email = emailField.getText().toString().trim();
        // A badly formatted address is caught here, and no request is sent.
        if (!SignupWithEmailFragment.isValidEmail(email)) {
            emailField.setError(getString(R.string.email_address_badly_formatted));
            return;
        }
        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener(requireActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The reply can arrive after this fragment has left its activity, and then
                        // neither the field nor the fragment manager may be touched.
                        if (getActivity() == null)
                            return;
                        if (task.isSuccessful()) {
                            Toast.makeText(getContext(), "Password reset mail sent to " + email, Toast.LENGTH_LONG).show();
                            // Popping this fragment goes back to the screen below it.
                            getParentFragmentManager().popBackStack();
                        } else if (task.getException() instanceof FirebaseAuthException
                                && "ERROR_USER_NOT_FOUND".equals(((FirebaseAuthException) task.getException()).getErrorCode())) {
                            // Only the user-not-found error code gets its own message.
                            emailField.setError(getString(R.string.no_user_record_corresponding_to_this_email));
                        } else {
                            // Any other failure, network errors included, is shown as a badly
                            // formatted address.
                            emailField.setError(getString(R.string.email_address_badly_formatted));
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        emailField = new EditText(getContext());
        emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        emailField.setHint("Email");
        // The arguments must exist, so the fragment has to be created through newInstance.
        emailField.setText(getArguments().getString("emailid"));
        Button send = new Button(getContext());
        send.setText(R.string.btn_ok);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResetMail();
            }
        });
        root.addView(emailField);
        root.addView(send);
        return root;
    }
}
