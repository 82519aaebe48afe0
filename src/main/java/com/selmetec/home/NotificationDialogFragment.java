/*
 * Builds a bottom sheet in code from the notification item passed in its arguments. It first
 * records the item's id in the user config as the notification already shown. Then it adds an
 * image only when there is an image link, followed by the title, the description and an action
 * button. The button opens the item's web link and then closes the sheet.
 */
package com.selmetec.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;
import com.dorvinex.chessapp.util.AppUtils;

/**
 * Bottom sheet for an in-app notification: image, title, description and an action button that
 * opens the notification's link. Its id is stored as the shown one.
 */
public class NotificationDialogFragment extends BottomSheetDialogFragment {

    /**
     * Stores the item under "item", which is the key onCreateView reads back; the fragment must be
     * created through this method.
     */
    public static NotificationDialogFragment newInstance(NotificationItem item) {
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final NotificationItem item = (NotificationItem) getArguments().getSerializable("item");
        // the home screen's user config shows each in-app notification id once
        UserConfigManager.saveConfigValue(item.notificationId, NotificationListScreen.Companion.getShownNotifIdKey(), getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Skips the image view when the link is null or empty, so the sheet then starts with the
        // title.
        if (!TextUtils.isEmpty(item.imageLink)) {
            ImageView image = new ImageView(getContext());
            // Picasso loads the image in the background and sets it on the view when it arrives.
            Picasso.with(getContext()).load(item.imageLink).into(image);
            root.addView(image);
        }
        TextView title = new TextView(getContext());
        title.setText(item.title);
        // Sets the size in sp, the unit the float overload of setTextSize uses.
        title.setTextSize(20);
        TextView description = new TextView(getContext());
        description.setText(item.description);
        Button action = new Button(getContext());
        action.setText(item.actionTitle);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openLink(getActivity(), item.webLink);
                dismiss();
            }
        });
        root.addView(title);
        root.addView(description);
        root.addView(action);
        return root;
    }
}
