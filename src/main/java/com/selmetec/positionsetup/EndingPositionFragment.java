/*
 * Shows the ending positions as a three-column grid, opens the chosen one in the position editor,
 * and runs the coin purchase of the ending pack. Lifecycle order matters here. onCreate reads the
 * arguments and the current player, and onCreateView finds the grid and the progress bar.
 * onActivityCreated needs that grid, so it loads the list and sets the adapter. A purchase goes
 * through PurchaseHelper, which reports back through onPurchaseResponce, showMessage and
 * stopPurchaceProgress. mIsPurchaseGoingOn, set through stopPurchaceProgress, keeps a second
 * purchase from starting while one is pending.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.async.AppVersionTask;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.intro.productstatus.ConfigResponse;
import com.selmetec.setting.ProductSkuStore;
import com.squareoffnow.selmetec.model.ErrorResponse;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class EndingPositionFragment extends Fragment implements ChoosePositionAdapter.IPositionSelected, PurchaseHelper.IPurchase {
    private static final String TAG = "EndingPositionFragment";
    private RecyclerView gridView;

    private List<ChoosePosObject> positionList;
    private String name;
    private Player currentPlayer;
    private PurchaseHelper purchaseHelper;
    private boolean shouldShowAll;
    private String mTitle;
    /**
     * True from the moment a purchase starts until onPurchaseResponce reports back. It is written
     * only through stopPurchaceProgress.
     */
    private boolean mIsPurchaseGoingOn;
    private ProgressBar mProgressBar;

    /**
     * Sets shouldShowAll when the ending SKU is among the purchases. It never clears the flag.
     */
    private void createList() {
        ProductSkuStore purchasePref = new ProductSkuStore();
        List<String> purchasedSkuList = purchasePref.getPurchasedSkus(getContext());
        for(String sku : purchasedSkuList){
            if(sku.equals(PositionUtil.POS_TITLE.ending.getSku())){
                shouldShowAll = true;
            }
        }
    }

    /**
     * The keys "name" and "title" are read back in onCreate. name becomes the adapter's lastSel,
     * and a non-null title shows the heading bar.
     */
    public static EndingPositionFragment newInstance(String name, String title){
        Bundle args = new Bundle();
        EndingPositionFragment fragment = new EndingPositionFragment();
        args.putString("name", name);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    private void refreshList(boolean onlyBought) {
        if(positionList != null){
            // Builds a new adapter on each call, passing name as lastSel so the position whose
            // title equals name gets the checkmark. While positionList is null, the grid keeps
            // whatever adapter it had.
            ChoosePositionAdapter adapter = new ChoosePositionAdapter(getContext(),positionList, name, PositionUtil.POS_TITLE.ending, this);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Three cells per row. The grid view exists only after onCreateView, which is why this
        // setup waits for onActivityCreated.
        GridLayoutManager manager = new GridLayoutManager(getContext(),3);
        gridView.setLayoutManager(manager);
        positionList = PositionUtil.getPositionList(getContext(), PositionUtil.POS_TITLE.ending);
        createList();
        refreshList(shouldShowAll);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPlayer = AppUtils.getCurrentPlayer(getContext());
        purchaseHelper = new PurchaseHelper(this);
        name = getArguments().getString("name");
        mTitle =getArguments().getString("title");
        shouldShowAll = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chooseposition_layout, container, false);
        gridView = (RecyclerView) view.findViewById(R.id.gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        RelativeLayout headingTitle = (RelativeLayout) view.findViewById(R.id.heading);
        TextView title = view.findViewById(R.id.title);
        // ChoosePositionViewPager passes a null title, so inside the pager the heading bar is
        // hidden.
        if(mTitle != null) {
            title.setText(mTitle);
        }else{
            headingTitle.setVisibility(View.GONE);
        }
        ImageView backBtn = view.findViewById(R.id.backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onPositionSelected(ChoosePosObject obj) {
        // Hands the FEN, title, ending category name and description to the editor, and adds the
        // transaction to the back stack so Back returns to this grid.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, PositionSetupFragment.newInstance(obj.fen, obj.getTitle(), PositionUtil.POS_TITLE.ending.getName(), obj.getDesc()))
                .addToBackStack(null)
                .commit();

    }

    public void onPurchaseAction(PositionUtil.POS_TITLE title, int theme) {
        // The initiate event is logged even when a purchase is already running and this request is
        // skipped.
        HashMap<String,Object> map = new HashMap<>();
        map.put("action","purchase");
        map.put("status","initiate");
        map.put("sku",title.sku);
        AppUtils.logEvent(getContext(), "endingposition", map);
        PurchaseHelper purchaseHelper = new PurchaseHelper(this);
        // Progress is shown and the flag is set before the helper is called, so a second tap sees
        // mIsPurchaseGoingOn true and does nothing.
        if(!mIsPurchaseGoingOn) {
            stopPurchaceProgress(true, View.VISIBLE);
            purchaseHelper.vallidateTheWalletAndGoForword(title.getSku(), theme, 2, getContext(), currentPlayer, 2, "endingposition");
        }
    }

    @Override
    public void onPurchaseResponce(ErrorResponse errorResponse) {
        // Clears the in-progress flag first, whatever the outcome, so a later purchase can start.
        stopPurchaceProgress(false, View.GONE);
        HashMap<String,Object> map = new HashMap<>();
        // A null response means success. The config is refetched through AppVersionTask, whose
        // success callback rebuilds the grid, and the wallet is fetched again through the field
        // helper.
        if(errorResponse == null){
            map.put("status","success");
            Toast.makeText(getContext(), R.string.positions_purchase_success_msg, Toast.LENGTH_LONG).show();
            new AppVersionTask(getContext(), getActivity(), currentPlayer, null, null, null, new AppVersionTask.ServerCallback() {
                @Override
                public void onConfigSuccess(ConfigResponse configResponse) {
                    refreshList(true);

                }

                @Override
                public void onMemberActivationDone(JSONObject userData, JSONObject boardData, String message) {
                }

                @Override
                public void goForRegistration() {
                }

                @Override
                public void showFwUpdateDialog(String result, String downloadPkgUrl) {
                }
            }).execute();
            purchaseHelper.fetchWallet(currentPlayer, getContext(),"endingposition");
        } else {
            // Code 400 gets the insufficient-coins message, and any other code gets the generic
            // failure message. Both record the status failed.
            if (errorResponse.getCode() == 400) {
                Toast.makeText(getContext(), R.string.insufficient_coin_for_position, Toast.LENGTH_LONG).show();
                map.put("status", "failed");
            } else {
                map.put("status", "failed");
                Toast.makeText(getContext(), R.string.theme_purchase_failed_msg, Toast.LENGTH_LONG).show();
            }
        }
        // Logs one event per response, with the status success or failed.
        AppUtils.logEvent(getContext(), "endingposition", map);
    }

    @Override
    public void showMessage(String msg) {
        // The toast is posted to the UI thread so this method can be called from a background
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void stopPurchaceProgress(final boolean isPurchaseGoingOn, final int stopPurchaseProgress) {
        // The flag is written on the caller's thread, and only the visibility change is posted to
        // the UI thread. The int is a View visibility constant such as VISIBLE or GONE.
        mIsPurchaseGoingOn = isPurchaseGoingOn;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(stopPurchaseProgress);
            }
        });
    }
}
