package com.selmetec.intro.productstatus;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ui.BoardConnectionFragment;
import com.dorvinex.chessapp.ui.UpdateFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.intro.productintro.ProductItem;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Last step of the board setup: the four status steps (permissions, board found, activation,
 * firmware check). Unless a board is connected, it checks the permissions, scans and connects as
 * the home screen's connect button does; once the board's versions are read, ProductStatusViewModel
 * registers the board and checks its firmware. An available update opens the update screen; an
 * up-to-date board returns to the home screen.
 */
public class ProductStatusFragment extends BoardConnectionFragment implements ProductStatusView {

    private ProductStatusViewModel viewModel;
    private ProductItem product;
    private List<StatusItem> steps;
    private RecyclerView.Adapter<?> adapter;
    private ImageView boardImage;
    private TextView boardName;
    private boolean updateOpened;

    public static ProductStatusFragment newInstance(int boardId) {
        Bundle args = new Bundle();
        args.putInt("boardid", boardId);
        ProductStatusFragment fragment = new ProductStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ProductStatusViewModel(this, AppUtils.getPlayer(getContext()));
        product = ProductStatusViewModel.productForId(getArguments().getInt("boardid"), getContext());
        steps = viewModel.buildStatusSteps(getContext(), BleDeviceManager.getInstance().isConnected());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        boardImage = new ImageView(getContext());
        boardName = new TextView(getContext());
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new StatusAdapter(steps);
        list.setAdapter(adapter);
        root.addView(boardImage);
        root.addView(boardName);
        root.addView(list);
        showProductInfo(product);
        if (BleDeviceManager.getInstance().isConnected()) {
            // Back from the update screen that they opened once the board has been in its update mode (its stored
            // version dropped), onBoardInfo checks with the version that the board tells.
            if (!updateOpened || PreferenceManager.getDefaultSharedPreferences(getContext()).getString("version", null) != null) {
                viewModel.checkFirmwareUpdate(getContext(), viewModel.currentProduct(getContext()));
            }
        } else if (AppUtils.checkBlePermissions(getContext(), (AppCompatActivity) getActivity())) {
            getMainActivity().isRunning = true;
            initDfu();
        }
        return root;
    }

    /** Connects the board connected last: the board found may be the one in its update mode, which is back on its firmware. */
    @Override
    public void connectToDevice(ScanResult device) {
        BleDeviceManager.getInstance().connectToDevice(null);
    }

    @Override
    protected void onDfuStart() {
    }

    /** The permissions are there: the scan step runs. */
    @Override
    public void onScanStarted() {
        steps.get(0).setStatus(StatusItem.ProcessStatus.success);
        steps.get(1).setStatus(StatusItem.ProcessStatus.ongoing);
        adapter.notifyDataSetChanged();
    }

    /** Connected: the permission and scan steps are done. Events after the steps were left are dropped. */
    @Override
    public void onBoardConnected(ScanResult device) {
        if (getActivity() == null) {
            return;
        }
        steps.clear();
        steps.addAll(viewModel.buildStatusSteps(getContext(), true));
        adapter.notifyDataSetChanged();
    }

    /** The board's versions are read: they are kept, then the board is registered and checked. */
    @Override
    public void onBoardInfo(String boardName, String version, String boardId, String hardwareVersion) {
        super.onBoardInfo(boardName, version, boardId, hardwareVersion);
        if (isResumed()) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("version", version)
                    .putString("hwversion", hardwareVersion).apply();
            viewModel.checkFirmwareUpdate(getContext(), viewModel.currentProduct(getContext()));
        }
    }

    /** The scan found no board, or the board could not be connected. */
    @Override
    public void onBoardConnectionFailed(boolean deviceConnected, String deviceName) {
        if (getActivity() != null) {
            showConnectionError();
        }
    }

    /** Registration is done: the board is activated, marked registered for home's connect button, and its firmware is being checked. */
    @Override
    public void showLoading(boolean isShowCallback) {
        if (getActivity() == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("isboardregistered", true).apply();
        steps.get(2).setStatus(StatusItem.ProcessStatus.success);
        steps.get(3).setStatus(StatusItem.ProcessStatus.ongoing);
        adapter.notifyDataSetChanged();
        viewModel.startRegistration(getContext(), getActivity(), viewModel.currentProduct(getContext()));
    }

    @Override
    public void showProductInfo(ProductItem productItem) {
        boardImage.setImageResource(productItem.getImageRes());
        boardName.setText(productItem.getName());
    }

    @Override
    public void showConnectionError() {
        for (StatusItem step : steps) {
            if (step.getStatus() != StatusItem.ProcessStatus.success) {
                step.setStatus(StatusItem.ProcessStatus.alret);
            }
        }
        steps.get(3).setSubtitle(getString(R.string.not_connected));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showUpdateStatus(UpdateStatus status) {
        if (getActivity() == null) {
            return;
        }
        viewModel.saveUpdateStatus(getContext(), status);
        if (status == UpdateStatus.updateavailable) {
            steps.get(3).setStatus(StatusItem.ProcessStatus.alret);
            adapter.notifyDataSetChanged();
            updateOpened = true;
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.content_main, UpdateFragment.newInstance(false), "updatefragment").commit();
        } else {
            steps.get(3).setStatus(StatusItem.ProcessStatus.success);
            adapter.notifyDataSetChanged();
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
