/*
 * Feeds a RecyclerView grid of preset chess positions. Each cell draws the FEN of one
 * ChoosePosObject as a board, shows its title and subtitle, and shows a checkmark on the cell
 * whose title matches lastSel. onCreateViewHolder inflates a cell and wires a click on its board.
 * On a click, the holder reads the object back from the adapter's list by its layout position and
 * hands it to the IPositionSelected listener.
 */
package com.selmetec.positionsetup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.common.controller.PgnParser;
import com.selmetec.views.SelmeTecBoardView;

import java.util.List;

public class ChoosePositionAdapter extends RecyclerView.Adapter<ChoosePositionAdapter.ChoosePositionHolder> {
    private  static final String TAG = "ChoosePositionAdapter";

    private List<ChoosePosObject> choosePosObject;
    private final PositionUtil.POS_TITLE postype;
    public IPositionSelected listener;
    private String lastSel;
    Context context;
    LayoutInflater layoutInflater;

    public interface IPositionSelected{
        void onPositionSelected(ChoosePosObject obj);
    }

    public ChoosePositionAdapter(Context context, List<ChoosePosObject> choosePosObject, String lastSel, PositionUtil.POS_TITLE type, IPositionSelected listener) {
        this.context = context;
        this.choosePosObject = choosePosObject;
        this.listener = listener;
        this.lastSel = lastSel;
        this.postype = type;
    }


    @Override
    public int getItemCount() {
        return choosePosObject.size();
    }

    @Override
    public void onBindViewHolder(ChoosePositionHolder holder, int position) {
        ChoosePosObject choosePosObject1 = choosePosObject.get(position);
        // The FEN is parsed into a fresh byte board on every bind, so scrolling back to a cell
        // parses it again.
        byte[] boardLayout = PgnParser.fenToBoard(choosePosObject1.getFen());
        holder.boardView.setBoard(boardLayout);
        holder.title.setText(choosePosObject1.getTitle());
        holder.subtitle.setText(choosePosObject1.getSubtitle());
        // Holders are reused across rows, so the code text is blanked on each bind.
        holder.code.setText("");
        // lastSel is matched against the title, not the FEN. For example, lastSel equal to one
        // cell's title ticks only that cell, and a null lastSel ticks none. The else branch is
        // needed so that a recycled holder loses a tick from its earlier row.
        if(lastSel != null && lastSel.equals(choosePosObject1.getTitle())){
            holder.checkmarkIcon.setVisibility(View.VISIBLE);
        }else{
            holder.checkmarkIcon.setVisibility(View.GONE);
        }
    }


    @Override
    public ChoosePositionHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.position_list_adapter, null);
        return new ChoosePositionHolder(view);
    }


    class ChoosePositionHolder  extends  RecyclerView.ViewHolder{
        SelmeTecBoardView boardView;
        TextView code;
        TextView title;
        TextView subtitle;
        ImageView checkmarkIcon;
        public ChoosePositionHolder(View view) {
            super(view);
            boardView = (SelmeTecBoardView) view.findViewById(R.id.boardView);
            code = (TextView) view.findViewById(R.id.code);
            title = (TextView) view.findViewById(R.id.name);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            checkmarkIcon = (ImageView)view.findViewById(R.id.checkmarkicon);
            boardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition returns NO_POSITION (-1) while the layout is being
                    // recomputed. Indexing the list with it would throw, so the click is dropped.
                    int position = getLayoutPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onPositionSelected(choosePosObject.get(position));
                }
            });
        }
    }

}
