/*
 * Starts the app by placing the track list fragment as the whole content of the activity.
 */
package com.pelrevex.audioplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: shows the track list */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created activity gets its fragments back from the fragment manager, so adding
        // another here would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TrackListFragment()).commit();
        }
    }
}
