package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: one row per album screen, then the store link. Its options menu opens the settings.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * The activity entries, in the order of R.array.activity_000_titles; the store link follows them.
     */
    private static final Class<?>[] SCREENS = {Audio162262.class, Audio162288.class, Audio162291.class, Audio162298.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The entry opens through the interstitial, which runs it as its timing says.
        new AdHelper().show(this, new Runnable() {
            @Override
            public void run() {
                if (position < SCREENS.length) {
                    startActivity(new Intent(Activity000.this, SCREENS[position]));
                } else {
                    new Market115448().runIntent(Activity000.this);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
