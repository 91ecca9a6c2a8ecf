/*
 * Shows one card read from an encrypted preferences store. onCreate takes a password and a card id
 * from the launching intent, opens the SecurePreferences file cv.xml with that password, splits
 * the stored record into seven fields and fills the text views. Copy buttons put single fields on
 * the clipboard, and two reveal buttons switch the CVV and PIN between masked and plain text. Edit
 * and delete, from the menu or the floating button, pass the same password and id on or blank the
 * record, then finish. The isBackPressed flag lets onPause tell this screen's own exits apart from
 * being sent to the background, which autolock closes.
 */
package com.calberia.cardvaultpro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.securepreferences.SecurePreferences;

public class ShowCardActivity extends AppCompatActivity {

    TextView textCardname;
    TextView textPan;
    TextView textCardholder;
    TextView textExpiry;
    TextView textCvv;
    TextView textPin;
    TextView textCardbrand;

    ImageButton btnCopyCardname;
    ImageButton btnCopyPan;
    ImageButton btnCopyCardholder;
    ImageButton btnCopyExpiry;
    ImageButton btnCopyCvv;
    ImageButton btnCopyPin;
    ImageButton btnCopyCardbrand;

    ImageButton btnRevealCvv;
    ImageButton btnRevealPin;

    /**
     * Password handed on unchanged to EditActivity under the same extra key it arrived with, so
     * the editor opens the same store.
     */
    String pass;
    /**
     * Preference key of this card's record in cv.xml; it is also passed to EditActivity and is the
     * key blanked on delete.
     */
    String cardid;
    SecurePreferences prefs;
	
	/**
	 * Masks built in onCreate with one asterisk per character of the stored value, so a
	 * three-digit CVV shows as ***; the reveal buttons switch back to these.
	 */
	String cvv_hidden = "";
	String pin_hidden = "";
	
	/**
	 * Reveal state for the two toggles; both start false to match the masked text set in onCreate.
	 */
	boolean isCvvRevealed = false;
	boolean isPinRevealed = false;

    /**
     * Set true just before each finish() this screen starts itself (back, toolbar navigation,
     * edit, delete), so onPause does not treat that exit as a background pause for autolock.
     */
    boolean isBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        textCardname = findViewById(R.id.textCardname);
        textPan = findViewById(R.id.textPan);
        textCardholder = findViewById(R.id.textCardholder);
        textExpiry = findViewById(R.id.textExpiry);
        textCvv = findViewById(R.id.textCvv);
        textPin = findViewById(R.id.textPin);
        textCardbrand  = findViewById(R.id.textCardbrand);

        btnCopyCardname = findViewById(R.id.btnCopyCardname);
        btnCopyPan = findViewById(R.id.btnCopyPan);
        btnCopyCardholder = findViewById(R.id.btnCopyCardholder);
        btnCopyExpiry = findViewById(R.id.btnCopyExpiry);
        btnCopyCvv = findViewById(R.id.btnCopyCvv);
        btnCopyPin = findViewById(R.id.btnCopyPin);
        btnCopyCardbrand = findViewById(R.id.btnCopyCardbrand);
        btnRevealCvv = findViewById(R.id.btnRevealCvv);
        btnRevealPin = findViewById(R.id.btnRevealPin);


        Intent i = getIntent();
        // getStringExtra yields null for a missing extra; pass is used as the store password and
        // cardid as the record key.
        pass = i.getStringExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c");
        cardid = i.getStringExtra("id");

        prefs = new SecurePreferences(this, pass, "cv.xml");
		// getString falls back to an empty string when cardid has no entry in the store.
		String card = prefs.getString(cardid, "");
		// Stored as name///pan///holder///expiry///cvv///pin///brand
		String[] details = card.split("///", -1);

        // The limit -1 keeps trailing empty fields, so a blank PIN or brand still has its entry.
        // The empty string left by delete yields one entry only; the card list never opens it.
        final String cardname = details[0];
        // Indexes 0 to 6 follow the stored field order, so the record is expected to hold all
        // seven fields.
        final String pan = details[1];
        final String cardholder = details[2];
        final String expirydate = details[3];
        final String cvv = details[4];
        final String pin = details[5];
        final String cardbrand = details[6];

		// One asterisk is appended per character; an empty CVV or PIN gives an empty mask.
		for(int k = 0; k < cvv.length(); k++) {
			cvv_hidden = cvv_hidden + "*";
		}
		
		for(int k = 0; k < pin.length(); k++) {
			pin_hidden = pin_hidden + "*";
		}

        // Show the card number in groups of four digits
        StringBuilder strPan = new StringBuilder(pan);
        // Each insert lengthens the builder by one, so stepping by five lands just after each new
        // group. For 4111111111111111, spaces go in at 4, 9 and 14, giving 4111 1111 1111 1111;
        // then k is 19, the length is 19, and the loop stops without a trailing space.
        for (int k = 4; k < strPan.length(); k=k+5){
            strPan.insert(k, " ");
        }
        String panWithSpaces = strPan.toString();

        textCardname.setText(cardname);
        textPan.setText(panWithSpaces);
        textCardholder.setText(cardholder);
        textExpiry.setText(expirydate);
		// CVV and PIN start masked; only the reveal buttons put the plain values into these views.
		textCvv.setText(cvv_hidden);
        textPin.setText(pin_hidden);
        textCardbrand.setText(cardbrand);

        btnCopyCardname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                // Each copy button puts the raw field value on the clipboard, labelled with that
                // field's string resource, and confirms with the same snackbar.
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.strCardname), cardname);
                clipboard.setPrimaryClip(clip);
                // With empty action text and a null listener, the snackbar shows no action button,
                // only the message.
                Snackbar.make(view, getResources().getString(R.string.strCopiado), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            }
        });

        btnCopyPan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                // Copies pan rather than panWithSpaces, so the clipboard gets the digits without
                // the grouping spaces.
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.strPan), pan);
                clipboard.setPrimaryClip(clip);
                Snackbar.make(view, getResources().getString(R.string.strCopiado), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            }
        });

        btnCopyCardholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.strCardholder), cardholder);
                clipboard.setPrimaryClip(clip);
                Snackbar.make(view, getResources().getString(R.string.strCopiado), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            }
        });

        btnCopyExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.strExpiry), expirydate);
                clipboard.setPrimaryClip(clip);
                Snackbar.make(view, getResources().getString(R.string.strCopiado), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            }
        });

        btnCopyCvv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                // Copies the real CVV whether or not it is currently revealed on screen.
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.strCvv), cvv);
                clipboard.setPrimaryClip(clip);
                Snackbar.make(view, getResources().getString(R.string.strCopiado), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            }
        });

        btnCopyPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                // Like the CVV, the real PIN is copied even while the view shows the mask.
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.strPin), pin);
                clipboard.setPrimaryClip(clip);
                Snackbar.make(view, getResources().getString(R.string.strCopiado), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            }
        });

        btnCopyCardbrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.strCardbrand), cardbrand);
                clipboard.setPrimaryClip(clip);
                Snackbar.make(view, getResources().getString(R.string.strCopiado), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            }
        });

        btnRevealCvv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag and shows the text that matches the new state, so a second tap
                // returns to the asterisks.
                if(isCvvRevealed) {
                    isCvvRevealed = false;
                    textCvv.setText(cvv_hidden);
                }
                else {
                    isCvvRevealed = true;
                    textCvv.setText(cvv);
                }
            }
        });

        btnRevealPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as for the CVV, using pin_hidden and the plain pin.
                if(isPinRevealed) {
                    isPinRevealed = false;
                    textPin.setText(pin_hidden);
                }
                else {
                    isPinRevealed = true;
                    textPin.setText(pin);
                }
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before finish() so that the onPause that follows skips the
                // autolock path.
                isBackPressed = true;
                finish();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens EditActivity with the password, the card id and openview set to true, then
                // finishes this screen so only the editor stays on the stack.
                Intent i = new Intent(ShowCardActivity.this, EditActivity.class);
                i.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", pass);
                i.putExtra("id", cardid);
                i.putExtra("openview", true);
                ShowCardActivity.this.startActivity(i);
                isBackPressed = true;
                finish();
            }
        });
    }

   @Override
   public void onBackPressed() {
        // Replaces the default back handling with a direct finish(), after marking the exit as
        // deliberate for onPause.
        isBackPressed = true;
        finish();
    }

    @Override
    protected void onPause() {
        // When autolock is on and the pause did not come from one of this screen's own exits,
        // writes relaunch as true and finishes, so the card is not left open behind other apps.
        // commit() writes synchronously, so the flag is stored before the activity goes.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean autolock = settings.getBoolean("autolock", false);
        if(autolock && !isBackPressed) {
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("relaunch", true);
            edit.commit();
            finish();
        }
        // super.onPause runs on both paths, after any finish request.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every resume; FLAG_SECURE, which keeps the window out of screenshots and
        // insecure displays, is added when the setting is on and is not touched when it is off.
        boolean disableScreenshot = settings.getBoolean("screenshot", false);
        if(disableScreenshot) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_show supplies the action_edit and action_delete items handled below.
        getMenuInflater().inflate(R.menu.menu_show, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            // Same hand-off as the floating button: password, id and openview go to EditActivity,
            // and this screen closes.
            Intent i = new Intent(this, EditActivity.class);
            i.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", pass);
            i.putExtra("id", cardid);
            i.putExtra("openview", true);
            startActivity(i);
            isBackPressed = true;
            finish();
            return true;
        }

        if (id == R.id.action_delete) {
            // Delete writes an empty string under the card's key rather than removing the key,
            // commits synchronously and closes the screen.
            SecurePreferences.Editor edit = prefs.edit();
            edit.putString(cardid, "");
            edit.commit();
            isBackPressed = true;
            finish();
            return true;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
