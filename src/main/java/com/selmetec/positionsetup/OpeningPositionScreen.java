/*
 * Lists the opening chess positions in a three-column grid and opens PositionSetupFragment for the
 * one the user taps. onCreate reads the name and title stored by newInstance and creates the
 * current player and a PurchaseHelper. onCreateView builds the heading and back button.
 * onViewCreated then loads the opening list and attaches the adapter, since the grid view only
 * exists after inflation. Purchases start in onPurchaseAction and finish through the IPurchase
 * callbacks, with mIsPurchaseGoingOn holding off a second attempt until stopPurchaceProgress
 * clears it.
 */
package com.selmetec.positionsetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.async.AppVersionTask;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.intro.productstatus.ConfigResponse;
import com.squareoffnow.selmetec.model.ErrorResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OpeningPositionScreen extends Fragment implements ChoosePositionAdapter.IPositionSelected, PurchaseHelper.IPurchase {
    private static final String TAG = "OpeningPositionScreen";
    private RecyclerView gridView;
    private ProgressBar mProgressBar;
    private static final String ROOT = "/resources/";
    private static final int COST = 2000;
    private String name;
    private List<ChoosePosObject> positionList;
    private Player currentPlayer;
    private PurchaseHelper purchaseHelper;
    private TextView mPrice;
    private ImageView mAssetIcon;
    RelativeLayout lockView;
    /**
     * While true, onPurchaseAction logs the tap but makes no wallet call; it is raised and cleared
     * only through stopPurchaceProgress.
     */
    private boolean mIsPurchaseGoingOn;
    private boolean shouldShowAll;

    private String mTitle;

    /**
     * Sets shouldShowAll when the stored position SKU array contains the opening SKU; nothing here
     * sets it back to false.
     */
    private void createList() {
        for (String fetchSKU : PositionUtil.getPositionArray(getContext())) {
            if (fetchSKU.equals(PositionUtil.POS_TITLE.opening.getSku()))
                shouldShowAll = true;
        }
    }

    /**
     * Arguments go in a bundle so the name and title are still there if the fragment is recreated;
     * the keys match those read in onCreate.
     */
    public static OpeningPositionScreen newInstance(String name, String title) {
        OpeningPositionScreen fragment = new OpeningPositionScreen();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the grid's adapter with a new one over positionList for the opening category; while
     * the list has not been loaded yet, it leaves the grid untouched.
     */
    private void refreshList(boolean shouldShowAll) {
        if (positionList != null) {
            ChoosePositionAdapter adapter = new ChoosePositionAdapter(getContext(), positionList, name,
                        PositionUtil.POS_TITLE.opening, this);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPlayer = AppUtils.getCurrentPlayer(getContext());
        purchaseHelper = new PurchaseHelper(this);
        // The bundle is read without a null check, so the fragment is expected to come from
        // newInstance.
        name = getArguments().getString("name");
        mTitle = getArguments().getString("title");
        shouldShowAll = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.chooseposition_layout, container, false);
        gridView = fragmentView.findViewById(R.id.gridview);
        mProgressBar = fragmentView.findViewById(R.id.progressbar);

        RelativeLayout heading = fragmentView.findViewById(R.id.heading);
        TextView title = fragmentView.findViewById(R.id.title);
        // Without a title, the whole heading row is hidden.
        if (mTitle != null)
            title.setText(mTitle);
        else
            heading.setVisibility(View.GONE);

        ImageView backBtn = fragmentView.findViewById(R.id.backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return fragmentView;
    }


    @Override
    public void onPositionSelected(ChoosePosObject posDetails) {
        PositionSetupFragment positionSetupFragment = PositionSetupFragment.newInstance(posDetails.fen, posDetails.getTitle(),
                PositionUtil.POS_TITLE.opening.getName(), posDetails.getDesc());
        // Replacing the content and adding a back stack entry lets back return from the setup
        // screen to this grid.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, positionSetupFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The initiate event is logged even when a purchase is already running and the tap is
     * otherwise ignored.
     */
    public void onPurchaseAction(PositionUtil.POS_TITLE posSKU, int cost) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "purchase");
        params.put("status", "initiate");
        params.put("sku", posSKU.sku);
        AppUtils.logEvent(getContext(), "openingposition", params);

        PurchaseHelper purchasHelper = new PurchaseHelper(this);
        if (!mIsPurchaseGoingOn) {
            // Raising the flag before the wallet call keeps a repeat tap from starting a second
            // check.
            stopPurchaceProgress(true, View.VISIBLE);
            purchasHelper.vallidateTheWalletAndGoForword(posSKU.getSku(), cost, 1, getContext(), currentPlayer, 2, "openingposition");
        }
    }

    @Override
    public void onPurchaseResponce(@Nullable ErrorResponse status) {
        // Clears the flag and hides the progress bar before looking at the outcome, for success
        // and failure alike.
        stopPurchaceProgress(false, View.GONE);

        HashMap<String, Object> params = new HashMap<>();
        if (status == null) {
            params.put("status", "success");
            Toast.makeText(getContext(), R.string.positions_purchase_success_msg, Toast.LENGTH_LONG).show();
            // The callback refreshes the grid only once the config request succeeds; the other
            // callbacks do nothing.
            AppVersionTask appVersionTask = new AppVersionTask(getContext(), getActivity(), currentPlayer,
                    null,null , null, new AppVersionTask.ServerCallback() {
                @Override
                public void goForRegistration() {

                }

                @Override
                public void showFwUpdateDialog(String latestVersionCode, String releaseNotes) {

                }

                @Override
                public void onConfigSuccess(ConfigResponse configResponse) {
                    refreshList(true);
                }

                @Override
                public void onMemberActivationDone(JSONObject memberResponse, JSONObject loginResponse, String errorMessage) {

                }
            });
            appVersionTask.execute();

            // The wallet is refreshed through the helper created in onCreate.
            purchaseHelper.fetchWallet(currentPlayer, getContext(), "openingposition");
        } else if (status.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            Toast.makeText(getContext(), R.string.insufficient_coin_for_position, Toast.LENGTH_LONG).show();
            params.put("status", "failed");
        } else {
            params.put("status", "failed");
            Toast.makeText(getContext(), R.string.theme_purchase_failed_msg, Toast.LENGTH_LONG).show();
        }
        AppUtils.logEvent(getContext(), "openingposition", params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so gridView is already set; each row holds three positions.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        gridView.setLayoutManager(layoutManager);

        positionList = PositionUtil.getPositionList(getContext(), PositionUtil.POS_TITLE.opening);
        createList();
        refreshList(shouldShowAll);
    }

    @Override
    public void showMessage(String message) {
        // A Toast must be shown on the main thread, so the message is posted there whatever thread
        // the helper calls from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void stopPurchaceProgress(boolean isStart, int visibility) {
        mIsPurchaseGoingOn = isStart;
        // The flag is updated even when the fragment is no longer attached; when getActivity
        // returns null, only the progress bar update is skipped.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(visibility);
                }
            });
    }
}
