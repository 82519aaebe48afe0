/*
 * Shows a board settings screen as a vertical RecyclerView list built by BoardSettingsAdapter. The
 * fragment passes itself to the adapter as the item-action listener. It hides the header image and
 * titles the screen with the account settings string, and createBoardList supplies the rows.
 */
package com.selmetec.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;

import java.util.ArrayList;
import java.util.List;

public class BoardSettingsFragment extends Fragment implements BoardSettingsAdapter.OnItemActionListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_board_settings, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView connectivity = view.findViewById(R.id.boardimage);
        connectivity.setVisibility(View.GONE);
        title.setText(R.string.account_settings);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passing this makes switch toggles and row selections arrive at onSwitchToggled and
        // onItemSelected.
        BoardSettingsAdapter adapter = new BoardSettingsAdapter(createBoardList(), getContext(), this);
        recyclerView.setAdapter(adapter);
        return view;
    }
    /**
     * Returns a new empty ArrayList on each call, so the adapter starts with no rows.
     */
    List<BoardItem> createBoardList()
    {
        return new ArrayList<>();
    }
    @Override
    public void onSwitchToggled(int position, boolean isChecked)
    {
    }

    @Override
    public void onItemSelected(int position) {
    }
}
