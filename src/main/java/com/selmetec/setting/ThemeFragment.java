/*
 * Shows the PlayerSession constants in a single-choice list, in declaration order, so a row's
 * position is the constant's ordinal. The row of the stored theme starts checked. A tap on an
 * allowed theme stores its name through ProductSkuStore and leaves the screen; any other tap puts
 * the check back on the stored theme.
 */
package com.selmetec.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;

import java.util.List;

/**
 * Lists the piece themes. The default theme and the ones bought can be chosen; choosing one
 * stores it and goes back.
 */
public class ThemeFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice,
                PlayerSession.values()));
        // PlayerSession.valueOf needs the stored text to be an exact constant name, and it throws
        // IllegalArgumentException for any other name.
        list.setItemChecked(PlayerSession.valueOf(ProductSkuStore.getSelectedTheme(requireContext())).ordinal(), true);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps to the constant, e.g. row 1 gives "CLASSIC".
        String theme = PlayerSession.values()[position].name();
        List<String> purchased = new ProductSkuStore().getPurchasedSkus(requireContext());
        // MODERN is always allowed. Another theme is allowed only when its exact constant name,
        // such as "MAGMA", is one of the comma-separated purchased SKUs. Otherwise the check goes
        // back to the stored theme and a toast explains why.
        if (position == PlayerSession.MODERN.ordinal() || purchased.contains(theme)) {
            ProductSkuStore.setSelectedTheme(requireContext(), theme);
            // The theme is stored before leaving, so the screen that shows again can read the new
            // choice.
            requireActivity().onBackPressed();
        } else {
            ((ListView) parent).setItemChecked(PlayerSession.valueOf(ProductSkuStore.getSelectedTheme(requireContext())).ordinal(), true);
            Toast.makeText(getContext(), R.string.required_subscription, Toast.LENGTH_SHORT).show();
        }
    }
}
