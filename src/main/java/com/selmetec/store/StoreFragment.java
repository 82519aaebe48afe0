/*
 * Builds the store screen in code: a title, a balance line and one button per SKU. The
 * BillingManager is made in onCreate, before the view exists, so every button's click can start a
 * purchase through it. The wallet is fetched on every onStart and again after each purchase, and
 * onWallet writes the balance. Cancel, error and load failure each end in a short toast.
 */
package com.selmetec.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.billing.BillingListener;
import com.selmetec.billing.BillingManager;
import com.selmetec.billing.PurchaseInfo;
import com.selmetec.wallet.WalletManager;
import com.squareoffnow.wallet.model.Wallet;

/**
 * The store: the player's wallet and the coin packs (R.array.store_skus) for sale through Play
 * Billing. A pack is consumed once bought; the wallet is then read again, since the server that
 * verifies the purchase credits the coins. The merchant id comes from the setting
 * "billing.merchant".
 */
public class StoreFragment extends Fragment implements BillingListener, WalletManager.WalletListener {

    /**
     * Created in onCreate and used by the purchase buttons; this fragment is the listener for
     * every purchase it starts.
     */
    private BillingManager billingManager;
    private TextView balance;

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Clickable and opaque white, so touches and content from a view below do not come
        // through.
        root.setClickable(true);
        root.setBackgroundColor(android.graphics.Color.WHITE);
        TextView title = new TextView(getContext());
        title.setText(R.string.store_title);
        root.addView(title);
        balance = new TextView(getContext());
        root.addView(balance);
        for (final String sku : getResources().getStringArray(R.array.store_skus)) {
            Button button = new Button(getContext());
            // The button shows the SKU string itself.
            button.setText(sku);
            // sku is a fresh final variable on each loop pass, so each button buys its own pack.
            button.setOnClickListener(v -> billingManager.launchPurchase(sku, this, true));
            root.addView(button);
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingManager = new BillingManager(requireActivity(), requireActivity().getPackageName(),
                ApiKeyProvider.getString("billing.merchant", null));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen refreshes the balance.
        WalletManager.getInstance().fetchWallet(AppUtils.getCurrentPlayer(getContext()), this, getContext());
    }

    @Override
    public void onWallet(Wallet wallet) {
        // The wallet can arrive after the view is gone or the fragment is detached; the reply is
        // then dropped, since getString needs an attached fragment.
        if (balance != null && isAdded()) {
            balance.setText(getString(R.string.wallet_balance, wallet.getCoins(), wallet.getDiamonds()));
        }
    }

    @Override
    public void onPurchased(PurchaseInfo purchaseInfo) {
        // The callback may come after detach; nothing is then shown or fetched.
        if (getContext() == null) return;
        Toast.makeText(getContext(), R.string.purchase_done, Toast.LENGTH_SHORT).show();
        WalletManager.getInstance().fetchWallet(AppUtils.getCurrentPlayer(getContext()), this, getContext());
    }

    @Override
    public void onUserCancelled() {
        if (getContext() != null) Toast.makeText(getContext(), R.string.purchase_cancelled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(int code) {
        if (getContext() != null) Toast.makeText(getContext(), R.string.purchase_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadFailed() {
        // A load failure shows the same message as a purchase error; onError does not read the
        // code 0.
        onError(0);
    }
}
