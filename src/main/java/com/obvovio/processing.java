/*
 * Shows the activity_processing layout and nothing else; MainActivity opens this screen when the
 * com.alphasky package is installed.
 */
package com.obvovio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class processing extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);
    }
}
