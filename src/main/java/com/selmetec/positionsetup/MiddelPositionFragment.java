/*
 * Shows the middle-game chess positions as a three-column grid and opens PositionSetupFragment for
 * the position the user taps. onCreate reads the name and title that newInstance stored and
 * creates the current player and a PurchaseHelper. onCreateView builds the heading and back
 * button, and onActivityCreated then loads the list and attaches the adapter once the grid view
 * exists. A purchase starts in onPurchaseAction and finishes through the IPurchase callbacks. The
 * mIsPurchaseGoingOn flag holds off a second attempt until stopPurchaceProgress clears it.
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

public class MiddelPositionFragment extends Fragment implements ChoosePositionAdapter.IPositionSelected, PurchaseHelper.IPurchase {
    private RecyclerView gridView;
    private ProgressBar mProgressBar;
    private static final int COST = 500;
    private List<ChoosePosObject> positionList;
    private String name;
    private Player currentPlayer;
    private PurchaseHelper purchaseHelper;
    private TextView mPrice;
    private ImageView mAssetIcon;
    private RelativeLayout lockView;
    /**
     * Raised by stopPurchaceProgress(true, ...) when a purchase starts and cleared when a response
     * arrives; while it is true, onPurchaseAction makes no wallet call.
     */
    private boolean mIsPurchaseGoingOn;
    private boolean shouldShowAll;

    private String mTitle;

    private static final String TAG = "MiddelPositionFragment";

    /**
     * Scans the stored position SKU array and sets shouldShowAll when it holds the middle-game
     * SKU; it only ever sets the flag to true, so the true value from onCreate is kept either way.
     */
    private void createList() {
        for (String fetchSKU : PositionUtil.getPositionArray(getContext())) {
            if (fetchSKU.equals(PositionUtil.POS_TITLE.middle.getSku()))
                shouldShowAll = true;
        }
    }

    /**
     * The arguments bundle keeps the name and title across recreation of the fragment; onCreate
     * reads them back under the same keys.
     */
    public static MiddelPositionFragment newInstance(String name, String title) {
        Bundle args = new Bundle();
        MiddelPositionFragment fragment = new MiddelPositionFragment();
        args.putString("name", name);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new adapter over positionList for the middle category, with this fragment as the
     * selection listener; it does nothing while positionList is null, which is the case before
     * onActivityCreated loads it.
     */
    private void refreshList(boolean shouldShowAll) {
        if (positionList != null) {
            ChoosePositionAdapter adapter = new ChoosePositionAdapter(getContext(), positionList, name,
                        PositionUtil.POS_TITLE.middle, this);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        gridView.setLayoutManager(layoutManager);
        positionList = PositionUtil.getPositionList(getContext(), PositionUtil.POS_TITLE.middle);
        createList();
        refreshList(shouldShowAll);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPlayer = AppUtils.getCurrentPlayer(getContext());
        purchaseHelper = new PurchaseHelper(this);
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
                PositionUtil.POS_TITLE.middle.getName(), posDetails.getDesc());
        // The back stack entry lets back return from the setup screen to this grid.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, positionSetupFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The initiate event is logged before the flag is checked, so a tap made while a purchase is
     * running is still logged even though nothing else happens.
     */
    public void onPurchaseAction(PositionUtil.POS_TITLE posSKU, int cost) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "purchase");
        params.put("status", "initiate");
        params.put("sku", posSKU.sku);
        AppUtils.logEvent(getContext(), "middleposition", params);

        PurchaseHelper purchaseHelper = new PurchaseHelper(this);
        if (!mIsPurchaseGoingOn) {
            stopPurchaceProgress(true, View.VISIBLE);
            purchaseHelper.vallidateTheWalletAndGoForword(posSKU.getSku(), cost, 2, getContext(), currentPlayer, 2, "middleposition");
        }
    }

    @Override
    public void onPurchaseResponce(@Nullable ErrorResponse status) {
        // Runs first on every outcome, so the progress bar hides and the flag clears for success
        // and failure alike.
        stopPurchaceProgress(false, View.GONE);

        HashMap<String, Object> params = new HashMap<>();
        if (status == null) {
            params.put("status", "success");
            Toast.makeText(getContext(), R.string.positions_purchase_success_msg, Toast.LENGTH_LONG).show();
            // Of these callbacks, only onConfigSuccess does anything: it rebuilds the grid adapter
            // after the purchase.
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
            // The wallet is refreshed through the helper created in onCreate, not the one built in
            // onPurchaseAction.
            purchaseHelper.fetchWallet(currentPlayer, getContext(), "middleposition");
        } else if (status.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            Toast.makeText(getContext(), R.string.insufficient_coin_for_position, Toast.LENGTH_LONG).show();
            params.put("status", "failed");
        } else {
            params.put("status", "failed");
            Toast.makeText(getContext(), R.string.theme_purchase_failed_msg, Toast.LENGTH_LONG).show();
        }
        // One event is logged per response under "middleposition", carrying only the success or
        // failed status.
        AppUtils.logEvent(getContext(), "middleposition", params);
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
        // The flag changes at once on the calling thread, while the visibility change is posted to
        // the UI thread.
        mIsPurchaseGoingOn = isStart;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(visibility);
            }
        });
    }

}
