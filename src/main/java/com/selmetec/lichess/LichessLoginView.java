/*
 * Signs a user in to Lichess with the OAuth authorization-code flow and PKCE, inside an embedded
 * WebView. onCreateView creates a code verifier. showUserLogin then builds the authorize URL from
 * an S256 challenge and a random state, and loads it. The WebViewClient watches each URL the page
 * navigates to, and hands a code with a matching state to onLichessAuthCodeReceived. That method
 * hides the web UI and asks the presenter to trade the code and verifier for a token. Results
 * arrive through onGotAccessToken or onLichessLoginFailed, which forward to the host's
 * ILichessLoginListener on the UI thread.
 */
package com.selmetec.lichess;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ScreenName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class LichessLoginView extends Fragment implements LichessOauthContract.View {
    private static final String TAG = LichessLoginView.class.getSimpleName();
    private final String LICHESS_BASE_URL = LichessUtil.getBaseUrl();
    /**
     * The six %s slots are filled in order by showUserLogin's String.format: challenge method,
     * challenge, client id, redirect URI, scopes and state.
     */
    private final String LICHESS_AUTH_URL = LICHESS_BASE_URL + "oauth?code_challenge_method=%s&code_challenge=%s&response_type=code&client_id=%s&redirect_uri=%s&scope=%s&state=%s";
    private static final String REDIRECT_URI = "com.valledor.chess://lichesscallback";
    /**
     * Spaces are already written as %20 because this string is put into the URL as is.
     */
    private static final String SCOPES = "challenge:read%20challenge:write%20board:play";
    private LichessOauthContract.Presenter mPresenter;
    private ProgressBar mProgress;
    private String mCodeVerifier; //Used for PKCE
    /**
     * Set by showUserLogin just before the page loads, and compared against the state returned in
     * the redirect; while it is null, no redirect can count as success.
     */
    private String mState;
    private ILichessLoginListener mLichessOauthListener;
    private WebView webview;
    private RelativeLayout titleBar;

    public LichessLoginView() {
        super();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement ILichessLoginListener, or this cast throws
        // ClassCastException when the fragment attaches.
        mLichessOauthListener = (ILichessLoginListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logScreenView(getActivity(), ScreenName.lichess_sign_in.name() , "LichessLoginView");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_lichess_login, container, false);
        Log.d(TAG, "oncreateview");
        mProgress = view.findViewById(R.id.progress_circular);
        webview= view.findViewById(R.id.webview);
        titleBar= view.findViewById(R.id.topbar);
        mPresenter = new LichessOauthPresenterImpl(this, getContext());
        // This must run before showUserLogin, which derives the challenge from it; each new view
        // gets a fresh verifier.
        mCodeVerifier = generateRandomCodeVerifier(); //Step 1 of PKCE, generate random code verifier
        showUserLogin(webview, LichessUtil.getClientId(), REDIRECT_URI, SCOPES);

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               getActivity().onBackPressed();
            }
        });

        return view;
    }

    /**
     * Produces unpadded base64url on both paths, for example 32 bytes become 44 characters with
     * one '=', which leaves 43. API 26 and later strip padding from java.util.Base64 output, and
     * older APIs get the same result from android.util.Base64 flags.
     */
    static String encodeToString(byte[] toEncode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getUrlEncoder()
                    .encodeToString(toEncode)
                    .replaceAll("=", "")
                    .replaceAll("\\+","-")
                    .replaceAll("\\/","_");
        } else {
            return android.util.Base64.encodeToString(toEncode,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        }
    }

    /**
     * Challenge is base64url(SHA-256(ASCII verifier)), the S256 transform; the 32-byte digest
     * always encodes to 43 characters.
     */
    static String generateCodeChallenge(String codeVerifier) {
        byte[] bytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        byte[] digest = messageDigest.digest(bytes);
        return encodeToString(digest);
    }

    // PKCE code verifier: 32 random bytes, base64url-encoded to a 43 character string.
    static String generateRandomCodeVerifier()  {
        byte randomBytes[] = new byte[32];
        new SecureRandom().nextBytes(randomBytes);
        return encodeToString(randomBytes);
    }

    static String generateRandomState() {
        byte randomBytes[] = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        // 16 random bytes encode to 22 characters, of which only the first 8 are kept as the
        // state.
        return encodeToString(randomBytes).substring(0, 8);
    }

    /**
     * Posts the visibility change to the UI thread, so presenter callbacks on other threads can
     * call this.
     */
    private void setProgressOnUiThread(final boolean show){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("on lichess code received");
                if (show){
                    mProgress.setVisibility(View.VISIBLE);
                }else {
                    mProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setProgressIndicator(boolean active) {
        System.out.println("Show progress to user");
        setProgressOnUiThread(active);
    }

    @Override
    public void onGotAccessToken(final String accessToken) {
        // Hides the login page and title bar before passing the token on, so the host takes over a
        // cleared screen.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("got access token");
                setProgressIndicator(false);
                webview.setVisibility(View.GONE);
                titleBar.setVisibility(View.GONE);
                mLichessOauthListener.onLichessLoginSuccess(accessToken);
            }
        });
    }

    @Override
    public void onLichessAuthCodeReceived(String code) {
        System.out.println("auth code received");
        // The spinner is shown before the token request starts, and the failure path below hides
        // it again.
        setProgressOnUiThread(true);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.setVisibility(View.GONE);
                titleBar.setVisibility(View.GONE);
            }
        });

        //Step 3 of PKCE, Send the authorization code and the code verifier to the token Endpoint
        try {
            // The verifier sent here must be the one whose challenge went into the authorize URL;
            // an IOException is logged and reported through onLichessLoginFailed.
            mPresenter.createAccessToken(LichessUtil.getClientId(), mCodeVerifier, code, REDIRECT_URI);
        } catch (IOException e) {
            Log.e(TAG, "token request failed", e);
            onLichessLoginFailed();
        }

    }

    @Override
    public void onLichessLoginFailed() {
        setProgressOnUiThread(false);
        // The listener is always called on the UI thread, whichever thread reported the failure.
        getActivity().runOnUiThread(() -> mLichessOauthListener.onLichessLoginFailed());
    }

    public interface ILichessLoginListener {
        void onLichessLoginSuccess(String authToken);
        void onLichessLoginFailed();
    }

    public void showUserLogin(WebView webview, String clientId, String redirectUrl, String scopes) {
        // JavaScript is turned on for the Lichess login page running in this WebView.
        webview.getSettings().setJavaScriptEnabled(true); // enable javascript

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "url "+url);
                // Only a redirect carrying "?code=" and the exact state sent in this request
                // counts as success. Any other return to the redirect URI (a refusal) calls the
                // listener's failure callback; ordinary page loads go on.
                if (url.contains("?code=")) {
                    Uri uri = Uri.parse(url);
                    String returnedState = uri.getQueryParameter("state");
                    // A missing or different state skips this branch. The URL then reaches the
                    // redirect check below, so a returned "x1" against a sent "abcdEFGH" is
                    // reported as a failure.
                    if (mState != null && mState.equals(returnedState)) {
                        String code = uri.getQueryParameter("code");
                        Log.i(TAG, "CODE received");
                        if (mLichessOauthListener !=null){
                            onLichessAuthCodeReceived(code);
                        }
                        // Returning here skips the redirect check below, so a successful callback
                        // is not also reported as a failure.
                        return false;
                    }
                }
                // Any other URL on the redirect URI, such as a denied request, counts as a
                // failure, while other pages keep loading.
                if (url.startsWith(redirectUrl) && mLichessOauthListener !=null){
                    mLichessOauthListener.onLichessLoginFailed();
                }
                return false;
            }
        });

        // A new state is made for each request before the URL is built, so the redirect check
        // compares against this request's value.
        mState = generateRandomState();
        String finalUrl = String.format(
                LICHESS_AUTH_URL,
                "S256", //Code verifier transformation, we are using S256 strategy
                generateCodeChallenge(mCodeVerifier), //Step 2 of PKCE, Client Creates the Code Challenge
                clientId,
                redirectUrl,
                scopes,
                mState
        );
        Log.d(TAG, "showUserLogin: = " + finalUrl);
        // Loading starts the flow, and the client set above handles every later navigation.
        webview.loadUrl(finalUrl);
    }
}
