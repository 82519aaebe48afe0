package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorvinex.common.views.BaseBoardView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmetec.lichess.LichessOauthContract;
import com.selmetec.lichess.LichessOauthPresenterImpl;
import com.selmetec.lichess.LichessUtil;
import com.valledor.chess.R;

import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** An activity with the app's content_main container, for starting one screen as MainActivity would. */
public class ScreenHost extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content_main);
        setContentView(content);
    }

    /** A started host showing the fragment in content_main. */
    public static ScreenHost show(Fragment fragment) {
        ScreenHost host = Robolectric.buildActivity(ScreenHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** Runs the main looper until the condition holds (replies come on worker threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    /** The node at the path of the database stand-in, as a snapshot. */
    public static DataSnapshot read(String path) {
        DataSnapshot[] node = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                node[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return node[0];
    }

    /**
     * A tap on a square of a board view as the user sees it (a flipped board has a8 at the bottom right),
     * given to the window there: a view over the board takes it.
     */
    public static void tap(BaseBoardView view, String square) {
        int col = square.charAt(0) - 'a', row = square.charAt(1) - '1', size = view.squareSize;
        if (view.isFlipped()) {
            col = 7 - col;
            row = 7 - row;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + col * size + size / 2f, y = at[1] + (7 - row) * size + size / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Stores a lichess access token of the stand-in for username, got as the app's login screen gets it. */
    public static void lichessToken(Context app, String username) throws Exception {
        String verifier = "a-code-verifier-of-the-lichess-stand-in-0123456789";
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        HttpURLConnection page = (HttpURLConnection) new URL(LichessUtil.getBaseUrl() + "oauth?code_challenge_method=S256&code_challenge="
                + challenge + "&client_id=" + LichessUtil.getClientId()
                + "&redirect_uri=app://cb&username=" + username).openConnection();
        page.setInstanceFollowRedirects(false);
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");
        new LichessOauthPresenterImpl(new LichessOauthContract.View() {
            public void setProgressIndicator(boolean active) {}
            public void onGotAccessToken(String accessToken) {}
            public void onLichessAuthCodeReceived(String code) {}
            public void onLichessLoginFailed() {}
        }, app).createAccessToken(LichessUtil.getClientId(), verifier, code, "app://cb");
        waitFor(() -> LichessUtil.getAccessTokenFromPreference(app) != null);
    }
}
