/*
 * Builds the start list from the TITLES strings followed by one extra store row, and opens the
 * screen for the tapped row or the store link for that last row. SCREENS and TITLES are parallel
 * arrays: row i shows TITLES[i] and opens SCREENS[i], so both must keep the same length and order.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles, and the store link, and opens the one
 * tapped. The audio screens' Up arrow comes back here.
 */
public class Launcher extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * A tapped row's position indexes this array directly, so reordering it without TITLES opens
     * the wrong screen.
     */
    static final Class<?>[] SCREENS = {Audio264674.class, Audio264676.class, Audio264680.class, Audio264685.class,
            Audio264686.class, Audio264688.class, Audio264689.class, Audio264695.class};
    static final int[] TITLES = {R.string.Audio264674_activity_title, R.string.Audio264676_activity_title,
            R.string.Audio264680_activity_title, R.string.Audio264685_activity_title, R.string.Audio264686_activity_title,
            R.string.Audio264688_activity_title, R.string.Audio264689_activity_title, R.string.Audio264695_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ArrayAdapter<String> entries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (int title : TITLES) {
            entries.add(getString(title));
        }
        // Added after every title, so the store row always sits at position SCREENS.length.
        entries.add(getString(R.string.launcher_store_link));
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(entries);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With 8 screens, positions 0 to 7 open a screen and position 8, the store row, falls to
        // the else branch.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market224041().runIntent(this);
        }
    }
}
