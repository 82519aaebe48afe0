/*
 * Binds a list of product items into rows that show an image and a name, and reports taps back to
 * a listener. The adapter keeps the caller's list itself, so list indexes line up with adapter
 * positions. Each view holder registers one click handler when it is created. At tap time the
 * handler looks up the item by its current position and passes the name and that position to
 * onBoardSelected.
 */
package com.selmetec.intro.productintro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;

import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {
    private static final String TAG = ProductListAdapter.class.getSimpleName();
    /**
     * Held by reference, not copied, so changes to the caller's list appear only after a notify
     * call.
     */
    private final List<ProductItem> items;
    public ProductClickListener listener;

    public ProductListAdapter(List<ProductItem> items,ProductClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ProductListAdapter.ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.productintro_row, parent, false);
        return new ProductViewHolder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        holder.boardImage.setImageResource(items.get(position).getImageRes());
        holder.boardName.setText(items.get(position).getName());
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    interface ProductClickListener{
        public void onBoardSelected(String boardName,int id);
    }


    public class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView boardName;
        ImageView boardImage;
        RelativeLayout productRow;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);

            boardName = itemView.findViewById(R.id.boardname);
            boardImage = itemView.findViewById(R.id.boardimg);
            productRow = itemView.findViewById(R.id.productrow);
            // The handler is set once per holder, not in onBindViewHolder, and it reads the
            // position at click time, so it stays correct after the holder is rebound to another
            // row.
            productRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION is returned while a row is being removed or before layout
                    // settles. Ignoring the tap then avoids an out-of-range list index.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The adapter position doubles as the product id, so ids follow list order: 0
                    // for the first row and 1 for the second.
                    listener.onBoardSelected(items.get(position).getName(), position);
                }
            });
        }
    }
}
