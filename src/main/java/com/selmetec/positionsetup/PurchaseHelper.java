/*
 * Runs a coin-checked purchase for the screen behind IPurchase. vallidateTheWalletAndGoForword
 * fetches the wallet through WalletManager. Only when the coins cover the price does
 * authUserAddGoForPurchase refresh the signed-in Firebase user's ID token. callPurchaseApi then
 * hands the token, uid, player id, SKU and tag to ThemePurchaseAsync, whose result arrives in
 * onThemePurchaseResponse and goes to the listener. fetchWallet is a separate call that records
 * the wallet after a purchase for analytics. Each listener call is skipped when the listener is
 * null.
 */
package com.selmetec.positionsetup;

import android.content.Context;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.async.ThemePurchaseAsync;
import com.selmetec.wallet.WalletManager;
import com.squareoffnow.selmetec.model.AuthRequest;
import com.squareoffnow.selmetec.model.ErrorResponse;
import com.squareoffnow.wallet.model.Wallet;

import java.util.HashMap;

public class PurchaseHelper implements  ThemePurchaseAsync.ThemePurchaseListener {
    private static final String TAG = "PurchaseHelper";
    /**
     * Values for the tag argument, which reaches ThemePurchaseAsync unchanged.
     */
    public static final int THEME = 1, POSITION = 2;
    private final IPurchase mListener;
    private static PurchaseHelper mInstance;


    public PurchaseHelper(IPurchase listener) {
        mListener = listener;


    }

    /**
     * Both failure paths here call stopPurchaceProgress(false, View.GONE); only the low-coin path
     * also calls showMessage.
     */
    public interface IPurchase {
        void onPurchaseResponce(ErrorResponse response);

        void showMessage(String msg);

        void stopPurchaceProgress(boolean isImmediateStop, int platDimmerLayoutVisibility);

    }

    /**
     * Requires a signed-in user, since the result of getCurrentUser is used without a null check.
     * getIdToken(true) forces a fresh token. On failure the listener's progress is stopped and no
     * purchase call is made.
     */
    void authUserAddGoForPurchase(Player playerSession, String sku, int tag) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final FirebaseUser user = mAuth.getCurrentUser();
        user.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            // Get new Firebase Auth token and uid
                            String authToken = task.getResult().getToken();
                            callPurchaseApi(playerSession, authToken, sku, user.getUid(), tag);
                        } else {
                            if (mListener != null)
                                mListener.stopPurchaceProgress(false, View.GONE);
                        }
                    }
                });


    }


    /**
     * The response comes back asynchronously to onThemePurchaseResponse, because this helper is
     * passed as the listener.
     */
    private void callPurchaseApi(Player playerSession, String authToken, String sku, String uid, int tag) {
        final AuthRequest authRequest = new AuthRequest();
        authRequest.setAuthToken(authToken);
        authRequest.setUid(uid);
        String playerId = playerSession.getPlayerId();
        ThemePurchaseAsync themePurchaseAsync = new ThemePurchaseAsync(playerId, sku, authRequest, this, tag);
        themePurchaseAsync.execute();
    }

    @Override
    public void onThemePurchaseResponse(ErrorResponse result) {
        if (mListener != null) {
            mListener.onPurchaseResponce(result);
        }

    }



    /**
     * The analytics event is sent in both branches with the coin and diamond counts read before
     * the purchase. The wallet manager is released only in the affordable branch, after the token
     * request starts.
     */
    void vallidateTheWalletAndGoForword(final String sku, final int price, final int existingCoin, final Context context, final Player player, final int tag, final String analyticstitle) {
        WalletManager.getInstance().requestWallet(player, new WalletManager.WalletListener() {

            @Override
            public void onWallet(Wallet wallet) {
                // Equal is enough: a price of 50 with 50 coins proceeds.
                if (wallet.getCoins() >= price) {
                    authUserAddGoForPurchase(player, sku, tag);
                    WalletManager.getInstance().release();
                } else if (mListener != null) {
                    mListener.stopPurchaceProgress(false, View.GONE);
                    mListener.showMessage(context.getString(R.string.insufficient_coin_for_position));
                }

                HashMap<String,Object> params = new HashMap<String,Object>();
                params.put("coinbeforepurchase",String.valueOf(wallet.getCoins()));
                params.put("diamondbeforepurchase",String.valueOf(wallet.getDiamonds()));
                AppUtils.trackEvent(context,analyticstitle,params);


            }
        }, context);
    }


    /**
     * Sends the post-purchase coin and diamond counts under the given event title and does not
     * touch the listener.
     */
    void fetchWallet(final Player player, final Context context, final String positiontitle) {
        WalletManager.getInstance().requestWallet(player, new WalletManager.WalletListener() {

            @Override
            public void onWallet(Wallet wallet) {
                HashMap<String,Object> params = new HashMap<String,Object>();
                params.put("coinafterpurchase",String.valueOf(wallet.getCoins()));
                params.put("diamondafterpurchase",String.valueOf(wallet.getDiamonds()));
                AppUtils.trackEvent(context, positiontitle, params);

            }
        }, context);
    }


}
