/*
 * Shows the activity_system_notifications layout and nothing else: no views are looked up, no data
 * is loaded and no listeners are set.
 */
package com.zalvavia.mm.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvavia.mm.R;

public class SystemNotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notifications);
    }
}
