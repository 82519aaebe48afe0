package com.selmetec.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonParser;
import com.selmetec.chat.ChatFragment;
import com.selmetec.event.ChatWebFragment;
import com.valledor.chess.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ScreenHost;
import standin.StandInServer;

/** Side screens of the home screen: the notification list, the user config (banner, in-app sheet) and the event chat page. */
@RunWith(RobolectricTestRunner.class)
public class HomeSideScreensTest {

    /** Signs a new account in and stores it as the app's player. */
    private static String signIn(String email) {
        // Each call creates a new account that becomes the current user. That is how the
        // empty-list case gets a player with no notifications.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), new Player().setPlayerId(uid).setDisplayName(email));
        return uid;
    }

    /** A tap on a link of the page the web view shows. */
    private static void tap(WebView web, String url) {
        // Calls the installed WebViewClient directly. The anonymous request reports a main-frame
        // GET made with a user gesture, as a real tap would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // Runs whatever the client posted to the main looper, such as a fragment change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationListShowsTheHeldNotificationsOrTheEmptyView() throws Exception {
        StandInServer server = StandInServer.start();
        String uid = signIn("notes@home.test");
        // The relaxed JSON, with single quotes and bare keys, is accepted by
        // JsonParser.parseString. The record is addressed to this uid.
        server.hold("notification", JsonParser.parseString("{player_id:'" + uid
                + "', noti_id:'n7', title:'Cup final', description:'Watch it live', web_link:'https://example.com/cup'}").getAsJsonObject());
        ScreenHost host = ScreenHost.show(new NotificationListScreen());
        RecyclerView list = host.findViewById(R.id.recyclerview);
        ScreenHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        // The row's first child is its title view.
        TextView title = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals("Cup final", title.getText().toString());

        // The new account has no held notification, so the list must give way to the listnotfound
        // view.
        signIn("nonotes@home.test");
        ScreenHost empty = ScreenHost.show(new NotificationListScreen());
        ScreenHost.waitFor(() -> empty.findViewById(R.id.listnotfound).getVisibility() == View.VISIBLE);
        // The list is hidden, not just empty.
        assertEquals(View.GONE, empty.findViewById(R.id.recyclerview).getVisibility());
    }

    @Test
    public void userConfigShowsEachBannerAndSheetOnce() throws Exception {
        StandInServer server = StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Config for player cfg1 with both flags on: home banner b1 and in-app sheet i1.
        server.hold("userconfig", JsonParser.parseString("{player_id:'cfg1', showHomeBanner:true, showInAppNotification:true,"
                + " homeBanner:{noti_id:'b1', title:'Sale', web_link:'https://example.com/s', showCountdown:false},"
                + " inAppNotification:{noti_id:'i1', title:'New board', description:'d', img_link:'', notif_icon:'',"
                + " action_title:'See', web_link:'https://example.com/b', showCountdown:'false'}}").getAsJsonObject());
        // A blank fragment gives the listener a FragmentManager to show the sheet with.
        ScreenHost home = ScreenHost.show(new Fragment());
        List<String> shown = new ArrayList<>();
        UserConfigManager.ConfigListener listener = new UserConfigManager.ConfigListener() {
            /** Shows the sheet as the home screen does. */
            @Override
            public void onInAppNotification(JSONObject n) {
                shown.add("sheet " + n.optString("noti_id"));
                // Builds the item from the notification's fields in the order the constructor
                // takes them; showCountdown is passed as a string.
                NotificationDialogFragment.newInstance(new NotificationItem(n.optString("title"), n.optString("img_link"),
                        n.optString("action_title"), n.optString("web_link"), n.optString("notif_icon"), n.optString("noti_id"),
                        n.optString("description"), n.optString("showCountdown"))).show(home.getSupportFragmentManager(), "sheet");
            }

            @Override
            public void onHomeBanner(JSONObject homeBanner) {
                shown.add("banner " + homeBanner.optString("noti_id"));
            }
        };
        Player player = new Player().setPlayerId("cfg1");
        RequestQueue queue = Volley.newRequestQueue(context);
        UserConfigManager manager = UserConfigManager.getOrCreateInstance();
        // The fetch reports through listener, which records each callback in shown.
        manager.fetchConfig("", "", "", player, queue, listener, context);
        ScreenHost.waitFor(() -> shown.size() == 2);
        // The banner callback must come before the sheet's.
        assertEquals("[banner b1, sheet i1]", shown.toString());
        View sheet = home.getSupportFragmentManager().findFragmentByTag("sheet").getView();
        assertEquals("New board", ((TextView) ((ViewGroup) sheet).getChildAt(0)).getText().toString());

        // the user closes the banner and the sheet; the home screen asks again on its next start
        UserConfigManager.updateBannerStatus("b1", NotificationListScreen.STATUS_DISMISSED, context);
        ((NotificationDialogFragment) home.getSupportFragmentManager().findFragmentByTag("sheet")).dismiss();
        manager.fetchConfig("", "", "", player, queue, listener, context);
        // A second fetch must add nothing: neither the dismissed banner nor the sheet already
        // shown appears again.
        assertEquals("[banner b1, sheet i1]", shown.toString());
    }

    @Test
    public void eventPageLoadsAndItsChatLinkOpensTheChat() throws Exception {
        StandInServer server = StandInServer.start();
        AppUtils.setPlayer(RuntimeEnvironment.getApplication(), new Player().setPlayerId("me1").setDisplayName("Me"));
        server.hold("player", JsonParser.parseString("{playerId:'p9', displayName:'Ann Lee'}").getAsJsonObject());
        ScreenHost host = ScreenHost.show(new ChatWebFragment());
        // The fragment's root view is the WebView itself.
        WebView web = (WebView) host.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        String page = shadowOf(web).getLastLoadedUrl();
        // The loaded URL is the server base with language and campaign parameters appended.
        assertEquals(server.baseUrl() + "?lang=en&utm_source=SQDB&utm_medium=App&utm_campaign=event", page);

        // a chat link that names no player keeps the user on the page
        tap(web, URI.create(page).resolve("chat").toString());
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ChatWebFragment);

        // the user taps the player's chat link on the page the stand-in serves
        String html;
        try (Scanner in = new Scanner(new URL(page).openStream(), "UTF-8")) {
            html = in.useDelimiter("\\A").next();
        }
        // Takes the first href containing "Ann", the held player's name.
        Matcher link = Pattern.compile("href=\"([^\"]*Ann[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        // Turns &amp; back into & so the query parameters survive, then resolves the link against
        // the page.
        String tapped = URI.create(page).resolve(link.group(1).replace("&amp;", "&")).toString();
        tap(web, tapped);
        Fragment chat = host.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(chat instanceof ChatFragment);
        assertEquals("Ann Lee", ((TextView) chat.getView().findViewById(R.id.title)).getText().toString());
        // The conversation id joins the user's id and the other player's id: me1 and p9 give
        // me1_p9.
        assertEquals("me1_p9", ((LocalChallenge) chat.requireArguments().getParcelable("conversation")).challengeId);
    }
}
