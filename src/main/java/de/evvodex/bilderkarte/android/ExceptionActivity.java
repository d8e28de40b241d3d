package de.evvodex.bilderkarte.android;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the crash report that ExceptionHandler hands on in the "error" extra.
 */
public class ExceptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception);
        ((TextView) findViewById(R.id.error)).setText(getIntent().getStringExtra("error"));
    }
}
