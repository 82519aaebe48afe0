/*
 * Pops up a list of scanned boards for the user to pick from. Choosing a row connects to that
 * board through the shared BleDeviceManager and opens the board setup screen the first time that
 * address is seen. The dialog then closes. The cancel button clears the back stack and returns to
 * the home screen. The scan results live in one list that the adapter reads directly and that is
 * saved to and restored from instance state, so the rows survive the dialog being re-created.
 */
package com.selmetec.devices;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtils;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ScreenName;
import com.selmetec.home.HomeFragment;
import com.selmetec.intro.productintro.BoardSetupFragment;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DeviceListDialog extends DialogFragment implements DeviceListAdapter.OnDeviceSelectedListener {
    /**
     * Filled either by the constructor or, after re-creation, from the "devices" entry of saved
     * state; the adapter reads this same list.
     */
    private final List<ScanResult> devices;

    private RecyclerView recyclerView;

    public DeviceListDialog(List<ScanResult> devices) {
        this.devices = devices;
    }

    /**
     * Used by the fragment manager when it re-creates the dialog; the rows come back from saved state.
     */
    public DeviceListDialog() {
        this.devices = new ArrayList<>();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because the bundle stores parcelable lists only as that type;
        // onCreate reads it back under the same key.
        outState.putParcelableArrayList("devices", new ArrayList<>(devices));
    }

    @Override
    public void onDeviceSelected(ScanResult result) {
        // Read before connecting so the setup screen gets the board type along with the name and
        // address.
        int boardVersion = BoardUtils.getBoardType(result);
        PreferenceManager.getDefaultSharedPreferences(getContext());
        // The connect call is skipped when no manager instance exists, but the intro check and the
        // dismiss still run.
        if(BleDeviceManager.getInstance() != null){
            BleDeviceManager.getInstance().connectToDevice(result);
        }

        // When the intro is not due, the dialog only connects and closes, leaving the current
        // screen in place.
        boolean isfirsttime = BoardUtils.shouldShowProductIntro(getContext(),result.getDevice().getAddress());
        if(isfirsttime) {
            BoardSetupFragment fragment =
                    BoardSetupFragment.newInstance(result.getScanRecord().getDeviceName(), boardVersion, result.getDevice().getAddress());
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment).commit();
        }
        // Runs in both branches, so the list closes after every selection.
        dismiss();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Relies on onCreateDialog having already run and set recyclerView; the dialog is built
        // before this callback, so the field is set here.
        super.onActivityCreated(savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        setupList();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores rows only when the list is still empty, so results passed to the constructor
        // are never overwritten.
        if (savedInstanceState != null && devices.isEmpty()) {
            ArrayList<ScanResult> saved = savedInstanceState.getParcelableArrayList("devices");
            if (saved != null) {
                devices.addAll(saved);
            }
        }
        AppUtils.logScreen(getActivity(), ScreenName.multiple_board_list.name(),"DeviceListDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_ble_devices);
        // Kept for onActivityCreated, which attaches the layout manager and the adapter to it.
        recyclerView =  dialog.findViewById(R.id.recyclerview);
        LinearLayout cancelLayout = dialog.findViewById(R.id.cancelbtn);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // Every back-stack entry is popped synchronously before the home screen is
                // installed, so pressing back afterwards cannot return to the screens under the
                // list.
                while(manager.getBackStackEntryCount() > 0){
                    manager.popBackStackImmediate();
                }
                HomeFragment fragment = HomeFragment.newInstance(false,null);
                manager.beginTransaction().replace(R.id.content_main, fragment).commit();
                dismiss();

            }
        });
        dialog.show();
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Repeats the window setup from onCreateDialog and sizes the window to full screen width,
        // with a height that follows its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    void setupList(){
        // Passes itself as the listener, so a tap reaches onDeviceSelected.
        DeviceListAdapter adapter = new DeviceListAdapter(devices,this);
        recyclerView.setAdapter(adapter);
    }
}
