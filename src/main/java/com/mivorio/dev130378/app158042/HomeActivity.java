/*
 * Lists screen titles from R.array.home_titles and, on a tap, loads the class named at the same
 * index of R.array.home_classes, starting it as an activity or otherwise calling runIntent on a
 * new Email3080.
 */
package com.mivorio.dev130378.app158042;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's screens (R.array.home_titles, R.array.home_classes) and opens the chosen one.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The arrays pair by index, so home_classes needs a fully qualified class name for each
        // title in the same order; a shorter array throws ArrayIndexOutOfBoundsException.
        String className = getResources().getStringArray(R.array.home_classes)[position];
        try {
            Class<?> cls = Class.forName(className);
            if (Activity.class.isAssignableFrom(cls)) {
                startActivity(new Intent(this, cls));
            } else {
                new Email3080().runIntent(this);
            }
        } catch (ClassNotFoundException e) {
            // An unknown name only logs, and the tap does nothing.
            Log.e("HomeActivity", "No screen " + className, e);
        }
    }
}
