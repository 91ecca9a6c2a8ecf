/*
 * Collects one payment card's details, usually prefilled from a card scan, and appends them as a
 * new numbered record in an encrypted preferences file. onCreate opens the SecurePreferences store
 * with a passphrase from the launching intent and starts the scanner at once. onActivityResult
 * then copies the scanned number, expiry and holder into the form. The save button requires all
 * six fields and runs a Luhn check through checkCardBrand. It calls saveCard directly, or asks for
 * confirmation first when the check fails. The isBackPressed flag is shared by every exit path and
 * by onPause and onResume, so autolock closes the screen only when it is left some other way.
 */
package com.calberia.cardvaultpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.securepreferences.SecurePreferences;

import us.fatehi.creditcardnumber.AccountNumber;
import us.fatehi.creditcardnumber.AccountNumbers;
import us.fatehi.creditcardnumber.BankCard;
import us.fatehi.creditcardnumber.ExpirationDate;
import us.fatehi.creditcardnumber.Name;

public class AddCardActivity extends AppCompatActivity {
    EditText editCardname;
    EditText editPan;
    EditText editCardholder;
    EditText editExpiry;
    EditText editCvv;
    EditText editPin;
    /**
     * Encrypted store in cv.xml, the same file EditActivity opens; it holds the num_cards counter
     * and the card_<n> records.
     */
    SecurePreferences prefs;
    View mainLayout;
    Button btnSalvarCartao;
    /**
     * Set by checkCardBrand before saveCard runs; saveCard writes it as the seventh field of the
     * record.
     */
    String cardbrand = "";
    /**
     * Luhn result of the last checkCardBrand call; the click handler reads it right after that
     * call returns.
     */
    boolean isValid = true;
    boolean isExpired = false;
    /**
     * True while the screen is being left or covered by its own action (scanner launch, finish).
     * onPause then skips autolock, and onResume clears the flag 2 s later.
     */
    boolean isBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mainLayout = findViewById(R.id.mainLayout);
        btnSalvarCartao = findViewById(R.id.btnSaveCard);
        editCardname = findViewById(R.id.editCardname);
        editPan = findViewById(R.id.editPan);
        editCardholder = findViewById(R.id.editCardholder);
        editExpiry = findViewById(R.id.editExpiry);
        editCvv = findViewById(R.id.editCvv);
        editPin = findViewById(R.id.editPin);

        // Passphrase for the encrypted store, passed by the launching activity under this extra
        // name; EditActivity reads the same extra.
        String key = getIntent().getStringExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c");

        prefs = new SecurePreferences(AddCardActivity.this, key, "cv.xml");
        // Set before the scanner opens so the pause it causes does not trigger autolock; request
        // code 0 is the one onActivityResult handles.
        isBackPressed = true;
        Intent scanIntent = new ScanCardIntent.Builder(this).build();
        startActivityForResult(scanIntent, 0);

        // Pattern ##/#### puts a slash between month and year, which is the separator
        // checkCardBrand splits on.
        editExpiry.addTextChangedListener(Mask.insert("##/####", editExpiry));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isBackPressed = true;
                Intent scanIntent = new ScanCardIntent.Builder(AddCardActivity.this).build();
                startActivityForResult(scanIntent, 0);
            }
        });

        // Set navigation icon click listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isBackPressed = true;
                finish();
            }
        });

        btnSalvarCartao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is true only for an empty string, so each field must hold at least
                // one character; whitespace alone passes.
                if(!editCardname.getText().toString().matches("") &&
                        !editPan.getText().toString().matches("") &&
                        !editCardholder.getText().toString().matches("") &&
                        !editExpiry.getText().toString().matches("") &&
                        !editCvv.getText().toString().matches("") &&
                        !editPin.getText().toString().matches("")) {

                    // Spaces are stripped from the number first, because onActivityResult groups
                    // it with spaces. The call also sets isValid, which the next line tests.
                    cardbrand = checkCardBrand(
                            editPan.getText().toString().replaceAll("\\s+", ""),
                            editExpiry.getText().toString(),
                            editCardholder.getText().toString()
                    );
                    if(isValid) {
                        saveCard();
                    }
                    else {
                        // A number failing the Luhn check is not rejected: the positive button
                        // saves it anyway, and the negative one just closes the dialog so the user
                        // can correct the fields.
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddCardActivity.this);
                        builder.setTitle(getResources().getString(R.string.strCartaoInvalido1));
                        builder.setMessage(getResources().getString(R.string.strCartaoInvalido2));
                        builder.setPositiveButton(getResources().getString(R.string.strSave), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                saveCard();
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.strCheck), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                } else {
                    Snackbar.make(mainLayout, getResources().getString(R.string.strPreenchaCampos), Snackbar.LENGTH_LONG)
                            .setAction("", null).show();
                }
            }

            // Parses the expiry, builds a BankCard, stores the expiry and Luhn results in fields,
            // and returns the brand name. Example: "07/25" splits into month 7 and year 25; the
            // year has two digits, so it becomes 2025. An expiry that fails to parse leaves the
            // defaults 12/2999.
            private String checkCardBrand(String panTmp, String expiryTmp, String holderTmp) {
                int yearExpiry=2999;
                int monthExpiry=12;
                try {
                    String[] expiry = expiryTmp.split("/");
                    monthExpiry = Integer.valueOf(expiry[0]);
                    yearExpiry = Integer.valueOf(expiry[1]);
                    if(String.valueOf(yearExpiry).length()==2)
                        yearExpiry = Integer.valueOf("20"+String.valueOf(yearExpiry));
                } catch(Exception e) {
                    Log.i("techrcslog", "expiry error");
                }

                AccountNumber panInterface = AccountNumbers.completeAccountNumber(panTmp);

                ExpirationDate expiryInterface;
                try {
                    expiryInterface = new ExpirationDate(yearExpiry, monthExpiry);
                } catch(Exception e) {
                    // If the library constructor throws for the parsed values, 12/2999 is used
                    // instead, so a BankCard can still be built.
                    expiryInterface = new ExpirationDate(2999,12);
                }
                Name holderInterface = new Name(holderTmp);
                BankCard bankCard = new BankCard(panInterface, expiryInterface, holderInterface);

                if(bankCard.isExpired()) {
                    isExpired=true;
                }
                else
                    isExpired=false;

                if(panInterface.passesLuhnCheck()) {
                    isValid=true;
                }
                else
                    isValid=false;
                // If getCardBrand throws, the literal "error" is returned and later stored as the
                // brand.
                try {
                    cardbrand = panInterface.getCardBrand().toString();
                } catch (Exception e) {
                    cardbrand = "error";
                }

                return cardbrand;
            }
        });
    }

    /**
     * Appends the record under card_<n>, where n is the current count, then increments num_cards,
     * so keys run card_0, card_1 and onward. Example: with num_cards 2, the card goes to card_2
     * and the count becomes 3. Fields are joined with /// in a fixed order that EditActivity
     * splits on: name, number, holder, expiry, CVV, PIN, brand.
     */
    private void saveCard() {
        int num_cards = prefs.getInt("num_cards", 0);

        String editCardname_value = editCardname.getText().toString();
        String edit_pan_value = editPan.getText().toString().replaceAll("\\s+", "");
        String edit_holder_value = editCardholder.getText().toString();
        String edit_exp_value = editExpiry.getText().toString();
        String edit_cvv_value = editCvv.getText().toString();
        String edit_pin_value = editPin.getText().toString();
        String concat_card_details = editCardname_value + "///" + edit_pan_value + "///" + edit_holder_value + "///"
                + edit_exp_value + "///" + edit_cvv_value + "///" + edit_pin_value + "///" + cardbrand + "///";

        SecurePreferences.Editor editor = prefs.edit();
        editor.putInt("num_cards", num_cards+1);
        editor.putString("card_" + num_cards, concat_card_details);
        // commit is used rather than apply, so the write completes before the toast and finish.
        editor.commit();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.strSalvo), Toast.LENGTH_SHORT).show();
        isBackPressed = true;
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The scanner has just covered this screen; keeping the flag set means that pause did not
        // lock, and onResume re-arms autolock 2 s later.
        isBackPressed = true;
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) { // сканированная карта
                // The scanner library returns the recognized card as a Parcelable under this extra
                // name.
                Card scanResult = data.getParcelableExtra("RESULT_PAYCARDS_CARD");

                String pan = scanResult.getCardNumber();
                StringBuilder pan_sb = new StringBuilder(pan);
                // Inserts a space every four digits; the index steps by 5 to skip the space just
                // added. Example: 4111111111111111 gets spaces at 4, 9 and 14 and becomes "4111
                // 1111 1111 1111", with no trailing space.
                for (int i = 4; i < pan_sb.length(); i+= 5) {
                    pan_sb.insert(i, " ");
                }

                editPan.setText(pan_sb.toString());
                editExpiry.setText(scanResult.getExpirationDate());
                editCardholder.setText(scanResult.getCardHolderName());

            } else if (resultCode == RESULT_CANCELED) {
                Snackbar.make(mainLayout, getResources().getString(R.string.strScanCancelada), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            } else {
                // Any result code other than OK or CANCELED is reported as a failed scan.
                Snackbar.make(mainLayout, getResources().getString(R.string.strScanFailed), Snackbar.LENGTH_LONG)
                        .setAction("", null).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        isBackPressed = true;
        finish();
    }

    @Override
    protected void onPause() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Autolock applies only when the setting is on and the pause came from outside this
        // screen's own exits. It then sets the relaunch flag in default preferences and closes
        // this screen.
        if (settings.getBoolean("autolock", false) && !isBackPressed) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("relaunch", true);
            editor.commit();
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-arms autolock 2 s after each resume; a pause inside that window, such as the one
        // right after the scanner returns, does not lock.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isBackPressed=false;
            }
        }, 2000);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // FLAG_SECURE keeps the window out of screenshots and recent-app previews while the
        // screenshot setting is on.
        if (settings.getBoolean("screenshot", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onResume();
    }

}
