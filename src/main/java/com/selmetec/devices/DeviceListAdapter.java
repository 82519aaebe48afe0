/*
 * Turns a list of Bluetooth scan results into rows, each showing a board name, a board icon and
 * the device address, and hands the tapped result to a listener. The name and the icon come from
 * separate BoardUtil checks. A board matched only by isGksx therefore gets the "Nova Board Grand"
 * label but the generic icon. The adapter holds the caller's list itself rather than a copy, so
 * its rows follow whatever that list holds.
 */
package com.selmetec.devices;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;

import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    /**
     * Shared with the owning dialog; positions index straight into it, so it must not change
     * without the adapter being notified.
     */
    private final List<ScanResult> devices;
    private final OnDeviceSelectedListener listener;

    public DeviceListAdapter(List<ScanResult> devices, OnDeviceSelectedListener listener){
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @NonNull
    @Override
    public DeviceListAdapter.DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.device_row, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceListAdapter.DeviceViewHolder holder, int position) {
        ScanResult device = devices.get(position);
        String productName = getDeviceLabel(device);

        holder.nameView.setText(productName);
        // The swap check comes first, so a board that passes both the swap and the pro checks gets
        // the swap icon.
        if(BoardUtil.isSwapBoard(device)){
            holder.iconView.setImageResource(R.drawable.id_125_mikoproicon);
        }else if(BoardUtil.isSelmeTecPro(device)){
            holder.iconView.setImageResource(R.drawable.id_125_proicon);
        }else{
            holder.iconView.setImageResource(R.drawable.id_125_officon);

        }
        // Shows the Bluetooth address in parentheses after the "MAC" text.
        holder.macView.setText("(MAC"+device.getDevice().getAddress()+")");

    }

    /**
     * The checks run in a fixed order and the first match wins; any other board gets a label built
     * from its advertised name.
     */
    String getDeviceLabel(ScanResult result){
        if(BoardUtil.isSwapBoard(result)){
            return "Nova Board";
        }else if(BoardUtil.isGksx(result)){
            return "Nova Board Grand";
        }else if(BoardUtil.isSelmeTecPro(result)){
            return "Tilewise Pro";
        }
        else{
            // Prefers the name in the advertisement and falls back to the name the system holds
            // for the device. If both are null the suffix is empty, giving just "Tilewise".
            String nonProdid = result.getScanRecord().getDeviceName();
            if (nonProdid == null) {
                nonProdid = result.getDevice().getName();
            }
            // strip the brand prefix from the advertised name, keeping only the model suffix
            nonProdid = nonProdid == null ? "" : nonProdid.toLowerCase();
            nonProdid = nonProdid.replace("selmetec", "");
            nonProdid = nonProdid.replace("square off", "");
            // Worked example: "SelmeTec Neo" becomes "selmetec neo", then " neo", and finally
            // "Tilewise NEO". Root locale keeps the upper-casing the same on every device
            // language.
            return "Tilewise" + nonProdid.toUpperCase(Locale.ROOT);
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView nameView, macView;
        ImageView iconView;


        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.devicename);
            macView = itemView.findViewById(R.id.macid);
            iconView = itemView.findViewById(R.id.boardicon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be NO_POSITION while the row is being removed or before layout, and
            // the list may have shrunk since binding; either way the tap is dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || position >= devices.size()) {
                return;
            }
            listener.onDeviceSelected(devices.get(position));
        }
    }
    /**
     * Implemented by the dialog that hosts the list; it is called once per tap with the chosen
     * scan result.
     */
    public interface OnDeviceSelectedListener{
        void onDeviceSelected(ScanResult result);
    }
}
