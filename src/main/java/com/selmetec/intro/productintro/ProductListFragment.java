/*
 * Lists the selectable products vertically and opens the setup screen for the one tapped. onCreate
 * logs the screen view. onCreateView builds a fresh product list each time the view is made and
 * gives it to the adapter with this fragment as the click listener. onBoardSelected then replaces
 * the main container with a setup fragment for the chosen name and row index, adding the change to
 * the back stack. A back arrow defers to the activity's back handling.
 */
package com.selmetec.intro.productintro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.util.AppUtils;
import com.selmetec.ScreenName;

import java.util.ArrayList;
import java.util.List;

public class ProductListFragment extends Fragment implements ProductListAdapter.ProductClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_productintro_list, container, false);
        RecyclerView productRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        ImageView back = (ImageView) rootView.findViewById(R.id.back);

        productRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ProductListAdapter productListAdapter = new ProductListAdapter(createProductList(getContext()), this);
        productRecyclerView.setAdapter(productListAdapter);
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logScreenView(requireContext(), ScreenName.welcome_board_list.name(), "AllProductList");
    }

    @Override
    public void onBoardSelected(String boardname, int id) {
        // The row index becomes the board id: 0 for the first entry and 1 for the swap entry,
        // which matches what productForId in the status view model gives for 1. No MAC id is known
        // at this point, so null is passed.
        BoardSetupFragment boardSetupProcessFragment = BoardSetupFragment.newInstance(boardname,id,null);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_main, boardSetupProcessFragment).addToBackStack(null).commit();
    }

    /**
     * The order of the add calls fixes the ids the adapter hands out, so reordering them changes
     * which product later screens load for a tap.
     */
    List<ProductItem> createProductList(Context mContext) {
        List<ProductItem> product = new ArrayList<>();
        ProductItem selmetecGKSProduct = new ProductItem();

        // drawable resource ids
        selmetecGKSProduct.setImageRes(R.drawable.product_board_classic);
        selmetecGKSProduct.setName(mContext.getString(R.string.grand_kingdom_set_small));

        ProductItem selmetecSwapProduct = new ProductItem();

        selmetecSwapProduct.setImageRes(R.drawable.product_board_swap);
        selmetecSwapProduct.setName(mContext.getString(R.string.swap));

        product.add(selmetecGKSProduct);
        product.add(selmetecSwapProduct);

        return product;
    }
}
