package com.selmetec.intro.productstatus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ui.UpdateFragment;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.intro.productintro.ProductItem;

import java.util.List;

/**
 * Last step of the board setup: the four status steps (permissions, board found, activation,
 * firmware check) while ProductStatusViewModel registers the board and checks its firmware. An
 * available update opens the update screen; an up-to-date board returns to the home screen.
 */
public class ProductStatusFragment extends Fragment implements ProductStatusView {

    private ProductStatusViewModel viewModel;
    private ProductItem product;
    private List<StatusItem> steps;
    private RecyclerView.Adapter<?> adapter;
    private ImageView boardImage;
    private TextView boardName;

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
        viewModel.checkFirmwareUpdate(getContext(), viewModel.currentProduct(getContext()));
        return root;
    }

    /** Registration is done: the board is activated and its firmware is being checked. */
    @Override
    public void showLoading(boolean isShowCallback) {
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
        viewModel.saveUpdateStatus(getContext(), status);
        if (getActivity() == null) {
            return;
        }
        if (status == UpdateStatus.updateavailable) {
            steps.get(3).setStatus(StatusItem.ProcessStatus.alret);
            adapter.notifyDataSetChanged();
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.content_main, UpdateFragment.newInstance(false), "updatefragment").commit();
        } else {
            steps.get(3).setStatus(StatusItem.ProcessStatus.success);
            adapter.notifyDataSetChanged();
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
