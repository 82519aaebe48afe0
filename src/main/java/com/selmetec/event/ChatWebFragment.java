/*
 * Loads the event web page for the user's language and switches to the native chat screen when the
 * page follows a chat link. ChatUrlHandler watches the page's URLs and builds a Player from any
 * "chat" URL that carries "playerId=". It then calls openChat here with that player.
 */
package com.selmetec.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.valledor.chess.R;
import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.ui.conversation.ChatConversation;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.selmetec.chat.ChatFragment;
import com.selmetec.webviews.BaseWebFragment;

public class ChatWebFragment extends BaseWebFragment {

    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Installed after super has run; the handler gets this fragment as its host so it can call
        // openChat back.
        webViewClient = new ChatUrlHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String path = "event";
        
        final String language = AppUtils.getLanguage(getContext());

        // With path "event", the query appended to the base URL is
        // "utm_source=SQDB&utm_medium=App&utm_campaign=event".
        String url = UrlHelper.getBaseUrl(language) + String.format("utm_source=SQDB&utm_medium=App&utm_campaign=%s", path);
        loadUrl(url);
        return view;
    }

    @Override
    public void openChat(Player player) {
        super.openChat(player);
        ChatFragment chatFragment =
                ChatFragment.newInstance(ChatConversation.create(AppUtils.getLanguage(getContext()),
                        player), 64, true);
        // Added to the back stack, so pressing back leaves the chat and returns to this web page.
        getActivity().getSupportFragmentManager().beginTransaction().
                replace(R.id.content_main, chatFragment).addToBackStack(null).commit();
    }
}
