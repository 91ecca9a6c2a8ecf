/*
 * Lists the stored cards from a SecurePreferences store, cv.xml, which is opened with the password
 * that arrives in the start intent, and hands that password on to each card screen it opens. Cards
 * are reloaded on every onResume, but only after the "relaunch" check, which can send the user to
 * login instead. isBackPressed is set before each in-app start and cleared on resume, so onPause
 * can tell in-app navigation from leaving the app.
 */
package com.calberia.cardvaultpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.securepreferences.SecurePreferences;

import java.util.ArrayList;

/**
 * The card list. Each stored record "card_N" shows by its name; a deleted one is stored as "" and
 * skipped.
 */
public class MainActivity extends AppCompatActivity {

    ListView listCards;
    CustomAdapter adapter;
    SecurePreferences prefs;
    String pass;
    /**
     * True from an in-app screen start until the next onResume; while it is true, onPause doesn't
     * apply autolock.
     */
    boolean isBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pass = getIntent().getStringExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c");
        prefs = new SecurePreferences(this, pass, "cv.xml");

        listCards = findViewById(R.id.listCards);
        listCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, ShowCardActivity.class);
                intent.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", pass);
                // The id is the record key, not the row: with card_0 deleted, row 0 opens
                // "card_1".
                intent.putExtra("id", adapter.getCardID(position));
                // Set before startActivity so the pause that start causes is not taken as leaving
                // the app.
                isBackPressed = true;
                startActivity(intent);
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AddCardActivity.class);
                intent.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", pass);
                isBackPressed = true;
                startActivity(intent);
            }
        });
    }

    private void loadCards() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        // num_cards counts every slot ever used, deleted ones included, so the loop visits all of
        // them; e.g. 3 slots with card_0 empty give two rows with ids card_1 and card_2.
        int num_cards = prefs.getInt("num_cards", 0);
        for (int i = 0; i < num_cards; i++) {
            String card = prefs.getString("card_" + i, "");
            if (card.equals("")) continue;      // deleted card
            // The name is the first "///" field: "Daily///4111111111111111///..." shows Daily.
            names.add(card.split("///")[0]);
            icons.add(R.drawable.ic_card);
            ids.add("card_" + i);
        }
        adapter = new CustomAdapter(this, names.toArray(new String[0]), icons.toArray(new Integer[0]),
                ids.toArray(new String[0]));
        listCards.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // With autolock on, leaving the app finishes the list, so the next start asks to log in.
        if (settings.getBoolean("autolock", false) && !isBackPressed) {
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so the next pause counts as leaving unless a new in-app start sets it
        // again.
        isBackPressed = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A card screen closed by autolock sets "relaunch": the vault is locked again.
        if (settings.getBoolean("relaunch", false)) {
            // Cleared first so the list started after login doesn't lock again.
            settings.edit().putBoolean("relaunch", false).commit();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // The return skips loadCards for a list that is already finishing.
            return;
        }
        if (settings.getBoolean("screenshot", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Runs on every resume, so cards added, edited or deleted on other screens show when the
        // user returns.
        loadCards();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Opening settings is in-app navigation too.
            isBackPressed = true;
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
