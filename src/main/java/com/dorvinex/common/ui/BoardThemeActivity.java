package com.dorvinex.common.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorvinex.common.views.BaseBoardView;

/**
 * Board colour chooser: one board preview per colour scheme of BaseBoardView, with a square
 * highlighted in the "key_sq_highlight" type. The current scheme ("key_color") is shown first;
 * tapping a preview stores its scheme as the "key_color" preference and closes the screen.
 */
public class BoardThemeActivity extends Activity {

    /** The colour schemes BaseBoardView draws. */
    private static final int SCHEMES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int current = getIntent().getIntExtra("key_color", 0);
        int highlight = getIntent().getIntExtra("key_sq_highlight", 0);
        int size = getResources().getDisplayMetrics().widthPixels / 2;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < SCHEMES; i++) {
            final int color = (current + i) % SCHEMES;
            BaseBoardView board = new BaseBoardView(this, null);
            board.setColor(color);
            board.setSquareHighlightType(highlight);
            board.setHighlightSquare(36);
            board.setOnClickListener(v -> {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("key_color", color).apply();
                finish();
            });
            list.addView(board, new LinearLayout.LayoutParams(size, size));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
