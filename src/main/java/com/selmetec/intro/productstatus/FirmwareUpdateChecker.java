/*
 * Gathers board details and asks a server whether newer firmware exists, reporting answers and
 * sign-in tokens through UpdateCallback. buildProductInfo fills a product item from the connected
 * BLE device and stored preferences. checkProductUpdate chooses between a direct HTTP query and a
 * background version task based on the product name. fetchAuthRequest gets a fresh sign-in token
 * and hands it back so the caller can start registration. The Volley queue is created on the first
 * request and reused after that, and every result arrives asynchronously on callbacks rather than
 * as a return value.
 */
package com.selmetec.intro.productstatus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.dorvinex.chessapp.async.AppVersionTask;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtils;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.ui.registration.RegistrationTask;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.CommonUtils;
import com.squareoffnow.selmetec.model.AuthRequest;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.intro.productintro.ProductItem;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateChecker  {
    /**
     * Null until the first requestFirmwareUpdate call. It is built on the application context so
     * it does not keep an activity alive.
     */
    private RequestQueue requestQueue;

    void checkProductUpdate(Context mContext, Activity context, Player playerid, ProductItem productItem,UpdateCallback updateCallback) {

        // This is an exact, case-sensitive match. Any other name goes to the HTTP query, while GKS
        // and KDS run the version task, whose config success is always reported as no update.
        if (!productItem.getName().equals("GKS") && !productItem.getName().equals("KDS")) {

            // The board code is read from the connected device at call time, not taken from
            // productItem's name.
            String boardtype = BoardUtils.getBoardCode(BleDeviceManager.getInstance().connectedDevice);

            requestFirmwareUpdate(productItem.getMacId(), productItem.getSwVersion(),
                    boardtype, productItem.getHwVersion(), playerid.getPlayerId(),
                    CommonUtils.getVersionName(mContext), mContext,updateCallback);

        } else {

            // Only onConfigSuccess forwards a result; the other three callbacks do nothing here.
            new AppVersionTask(mContext, context, playerid,productItem.getSwVersion(), String.valueOf(productItem.getHwVersion()),
                    productItem.getMacId(), new AppVersionTask.ServerCallback() {
                @Override
                public void goForRegistration() {

                }

                @Override
                public void showFwUpdateDialog(String newVersion, String changeLog) {

                }

                @Override
                public void onMemberActivationDone(JSONObject accountJson, JSONObject boardJson, String memberid) {

                }

                @Override
                public void onConfigSuccess(ConfigResponse configResponse) {
                    updateCallback.onUpdateAvailable(false);
                }


            }).execute();
        }

    }

    public void fetchAuthRequest(UpdateCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            // Passing true forces a token refresh instead of reusing a cached one. When no user is
            // signed in, no callback fires at all, so the caller gets no answer.
            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String idToken = task.getResult().getToken();
                        AuthRequest authRequest = new AuthRequest();
                        authRequest.setUid(user.getUid());
                        authRequest.setAuthToken(idToken);
                        // A null callback means the token is fetched and then dropped.
                        if (callback != null) {
                            callback.onAuthRequest(authRequest);
                        }
                    } else {
                        if (callback != null) {
                            callback.onAuthFailed();
                        }
                    }
                }
            });
        }
    }


    /**
     * Live values win over stored ones. The board code comes from the connected device, and the
     * MAC id from the command chosen for the stored software version. Each falls back to the
     * stored boardtype or macid preference when it is null. Note that the board code, not a
     * display name, ends up in the name field.
     */
    public ProductItem buildProductInfo(Context context) {
        ProductItem productItem = new ProductItem();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String scanResultBoardtype = BoardUtils.getBoardCode(BleDeviceManager.getInstance().connectedDevice);
        String swversion = sharedPrefs.getString("version", null);
        String hwversion = sharedPrefs.getString("hwversion", null);
        // The stored version passed here is null if none was ever saved.
        String macidFromCommand = BoardCommand.selectCommandForVersion(swversion).getMacId();
        String boardtype = scanResultBoardtype == null ? sharedPrefs.getString("boardtype", null) : scanResultBoardtype;
        String macid = macidFromCommand == null ? sharedPrefs.getString("macid", null) : macidFromCommand;
        productItem.setName(boardtype);
        productItem.setMacId(macid);
        productItem.setHwVersion(hwversion);
        productItem.setSwVersion(swversion);
        return productItem;
    }

    public void startRegistration(Player player, ProductItem selectedProduct, RegistrationTask.RegistrationCallback regissterCallback, AuthRequest authRequest) {
        RegistrationTask registrationTask = new RegistrationTask(player.getPlayerId(), selectedProduct.getMacId(),
                regissterCallback, authRequest);
        registrationTask.execute();
    }

    public void requestFirmwareUpdate(String macid, String swversion, String boardtype,
                                      String hwversion, String userid, String appversion, Context context, UpdateCallback updateCallback) {

        // The gksx code is sent as gks, so both codes reach the server as the same board type.
        if ("gksx".equals(boardtype)) {
            boardtype = "GKS".toLowerCase();
        }
        // Instantiate the RequestQueue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        AppUtils.log("start request");
        // String.format below fills the %s slots in order: boardtype, mac_id, currentFW,
        // boardEnvironment, player_id, app_version, hw_version. Values are inserted without URL
        // encoding, and a null argument becomes the text null.
        String siteURL = UrlHelper.getBaseUrl(true) + "fetchUpdateTest?requestFrom=app&" +
                "app_os=android" +
                "&boardtype=%s" +
                "&mac_id=%s" +
                "&currentFW=%s" +
                "&boardEnvironment=%s" +
                "&player_id=%s" +
                "&app_version=%s" +
                "&hw_version=%s";
        siteURL = String.format(siteURL, boardtype, macid, swversion, UrlHelper.getBoardEnvironment(), userid, appversion, hwversion);


        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        siteURL,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String jsonObject) {
                                // A null body produces no callback at all.
                                if (jsonObject != null) {
                                    try {
                                        AppUtils.log("request responce = " + jsonObject);


                                        JSONObject jRoot = new JSONObject(jsonObject);
                                        // Only the "updateAvailable" boolean is read. A missing
                                        // key or bad JSON throws, is logged, and is reported as
                                        // no update.
                                        boolean isUpdateAvailable = jRoot.getBoolean("updateAvailable");
                                        updateCallback.onUpdateAvailable(isUpdateAvailable);

                                    } catch (JSONException e) {

                                        e.printStackTrace();
                                        AppUtils.log("request responce = " + jsonObject);
                                        updateCallback.onUpdateAvailable(false);

                                    }
                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are also reported as no update, so callers see a
                        // failure the same way as up-to-date firmware.
                        updateCallback.onUpdateAvailable(false);
                    }
                });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * onUpdateAvailable carries the single outcome of checkProductUpdate, while onAuthRequest and
     * onAuthFailed answer fetchAuthRequest.
     */
    interface UpdateCallback {
        void onUpdateAvailable(boolean shouldShow);
        void onAuthRequest(AuthRequest authRequest);

        void onAuthFailed();
    }
}
