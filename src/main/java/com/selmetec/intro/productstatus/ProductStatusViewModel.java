/*
 * Drives the product status screen. It decides which product is shown, builds the four setup step
 * rows, and links network checks, sign-in and firmware checks to view updates. The view and player
 * are fixed at construction, and the view model is itself the callback for both the update checker
 * and registration. checkFirmwareUpdate stores the selected product before fetching a token,
 * because onAuthRequest later registers that stored product. Update answers map to one of two view
 * states, and saveUpdateStatus stores a flag that is false only for noupdate.
 */
package com.selmetec.intro.productstatus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.ViewModel;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.ui.registration.RegistrationTask;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.squareoffnow.selmetec.model.AuthRequest;
import com.selmetec.intro.productintro.ProductItem;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ProductStatusViewModel extends ViewModel implements RegistrationTask.RegistrationCallback, FirmwareUpdateChecker.UpdateCallback {
    private final ProductStatusView view;
    private final Player player;
    FirmwareUpdateChecker updateChecker;
    /**
     * Set by checkFirmwareUpdate and read by onAuthRequest; it stays null until
     * checkFirmwareUpdate has run with a network.
     */
    private ProductItem selectedProduct;

    public ProductStatusViewModel(ProductStatusView view, Player player) {
        this.view = view;
        this.updateChecker = new FirmwareUpdateChecker();
        this.player = player;
    }

    /**
     * Tests the connected device for swap first, then pro. Every other device gets the grand
     * kingdom set entry.
     */
    public static ProductItem detectProduct(Context mContext) {
        ScanResult mBoard = BleDeviceManager.getInstance().connectedDevice;
        ProductItem productItem;
        // drawable resource ids
        if (BoardUtil.isSwapBoard(mBoard)) {
            productItem = new ProductItem();

            productItem.setImageRes(2131232354);
            productItem.setName(mContext.getString(R.string.swap));
            return productItem;
        } else if (BoardUtil.isSelmeTecPro(mBoard)) {
            productItem = new ProductItem();

            productItem.setImageRes(2131232211);
            productItem.setName(mContext.getString(R.string.pro));
            return productItem;
        } else {
            productItem = new ProductItem();

            productItem.setImageRes(2131231623);
            productItem.setName(mContext.getString(R.string.grand_kingdom_set_small));
            return productItem;
        }
    }

    /**
     * Id 1 gives swap and 2 gives pro. Every other value, including the 0 sent for the first list
     * row, gives the grand kingdom set. The image and name pairs match those in detectProduct.
     */
    public static ProductItem productForId(int id, Context mContext) {
        ProductItem productItem;
        if (id == 1) {
            productItem = new ProductItem();
            productItem.setImageRes(2131232354);
            productItem.setName(mContext.getString(R.string.swap));
        } else if (id == 2) {
            productItem = new ProductItem();
            productItem.setImageRes(2131232211);
            productItem.setName(mContext.getString(R.string.pro));
        } else {
            productItem = new ProductItem();

            productItem.setImageRes(2131231623);
            productItem.setName(mContext.getString(R.string.grand_kingdom_set_small));
        }
        return productItem;
    }

    @Override
    public void onRegistrationDone() {
        view.showLoading(true);
    }

    @Override
    public void onAuthRequest(AuthRequest authRequest) {
        // The method reference turns onRegistrationDone into the RegistrationCallback the task
        // expects, so a finished registration shows loading.
        updateChecker.startRegistration(player, selectedProduct, this::onRegistrationDone, authRequest);
    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onUpdateAvailable(boolean updateAvailable) {

        if (updateAvailable){
            view.showUpdateStatus(ProductStatusView.UpdateStatus.updateavailable);

        }else{
            view.showUpdateStatus(ProductStatusView.UpdateStatus.noupdate);
        }
    }

    /**
     * Matches substrings of the lowercased code in this order: swap gives 1, gks gives 0, pro
     * gives 2, and null or no match gives 0. For example, SWAP-PRO returns 1 because swap is
     * tested first.
     */
    public int getProductType(String boardtype) {

        if (boardtype != null) {
            String lower = boardtype.toLowerCase();
            if (lower.contains("swap")) {
                return 1;
            } else if (lower.contains("GKS".toLowerCase())) {
                return 0;
            } else if (lower.contains("pro")) {
                return 2;
            }

        }
        return 0;
    }

    /**
     * Returns four rows in a fixed order. With checkNeeded true, the first two rows show success
     * and the second is retitled connected. Otherwise the first row is ongoing and the second is
     * none. The last two rows always start as none.
     */
    List<StatusItem> buildStatusSteps(Context mContext, boolean checkNeeded) {
        List<StatusItem> statusItems = new ArrayList<>();
        StatusItem reg = new StatusItem();

        reg.setTitle(mContext.getString(R.string.getting_permissions));
        reg.setStatus(StatusItem.ProcessStatus.ongoing);
        if (checkNeeded) {
            reg.setStatus(StatusItem.ProcessStatus.success);
        }

        StatusItem scan = new StatusItem();
        scan.setTitle(mContext.getString(R.string.scanning_for_the_board));
        scan.setStatus(StatusItem.ProcessStatus.none);
        if (checkNeeded) {

            scan.setStatus(StatusItem.ProcessStatus.success);
            scan.setTitle(mContext.getString(R.string.connected));

        }

        StatusItem activate = new StatusItem();
        activate.setTitle(mContext.getString(R.string.activating_the_board));
        activate.setStatus(StatusItem.ProcessStatus.none);

        StatusItem firmwareCheck = new StatusItem();
        firmwareCheck.setTitle(mContext.getString(R.string.checking_for_firmware_updates));
        firmwareCheck.setStatus(StatusItem.ProcessStatus.none);


        statusItems.add(reg);
        statusItems.add(scan);
        statusItems.add(activate);
        statusItems.add(firmwareCheck);


        return statusItems;
    }

    public ProductItem currentProduct(Context mContext) {
        return updateChecker.buildProductInfo(mContext);

    }

    public void startRegistration(Context context, Activity activity, ProductItem productItem) {
        int networkStatus = AppUtils.getNetworkType(context);
        // A network type of 0 stops the flow with the connection error and skips the update check.
        if (networkStatus == 0) {
            view.showConnectionError();
        } else {
            updateChecker.checkProductUpdate(context, activity, player, productItem, this);
        }

    }

    public void checkFirmwareUpdate(Context context, ProductItem productItem) {
        int networkStatus = AppUtils.getNetworkType(context);
        if (networkStatus == 0) {
            view.showConnectionError();
        } else {
            selectedProduct = productItem;
            updateChecker.fetchAuthRequest(this);
            // The product shown comes from the connected device, not from the argument, which is
            // kept only for registration.
            productItem = detectProduct(context);
            view.showProductInfo(productItem);
        }

    }

    public void saveUpdateStatus(Context context, ProductStatusView.UpdateStatus status){
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Every status other than noupdate, including checking and notconnected, stores true.
        if (status == ProductStatusView.UpdateStatus.noupdate) {
            editor.putBoolean("hasboardupdate", false);
        } else {
            editor.putBoolean("hasboardupdate", true);
        }
        editor.apply();
    }


}
