/*
 * Sets the activity_test layout as its content; it holds no state or logic of its own.
 */
package com.dorvinex.chessapp.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valledor.chess.R;

public class UITestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
