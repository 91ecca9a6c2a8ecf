/*
 * Loads one stored card record, lets the user change its fields, and overwrites the same key in
 * the encrypted store. The launching intent supplies the passphrase, the record key and an
 * openview flag. onCreate decrypts the record, splits it into the six fields and shows the number
 * in four-digit groups. Saving repeats the checks used when a card is added: all fields filled, a
 * Luhn check in checkCardBrand, and a confirmation dialog if it fails. saveCard may then open
 * ShowCardActivity before finishing; isBackPressed stops the autolock in onPause from firing on
 * these exits.
 */
package com.calberia.cardvaultpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import com.google.android.material.snackbar.Snackbar;
import com.securepreferences.SecurePreferences;

import us.fatehi.creditcardnumber.AccountNumber;
import us.fatehi.creditcardnumber.AccountNumbers;
import us.fatehi.creditcardnumber.BankCard;
import us.fatehi.creditcardnumber.ExpirationDate;
import us.fatehi.creditcardnumber.Name;

public class EditActivity extends AppCompatActivity {
    EditText editCardname;
    EditText editPan;
    EditText editCardholder;
    EditText editExpiry;
    EditText editCvv;
    EditText editPin;
    SecurePreferences prefs;
    View mainLayout;
    Button btnSalvarCartao;
    /**
     * Filled by checkCardBrand just before saveCard writes it as the record's seventh field.
     */
    String cardbrand = "";
    /**
     * Kept so saveCard can forward the passphrase to ShowCardActivity.
     */
    String pass;
    /**
     * Preference key of the record to load and overwrite.
     */
    String cardid;
    boolean isValid = true;
    boolean isExpired = false;
    /**
     * Starts false, so any pause not caused by one of this screen's exits triggers autolock; no
     * timer here ever resets it.
     */
    boolean isBackPressed = false;
    /**
     * When true, saveCard opens ShowCardActivity for this card after writing it.
     */
    boolean openView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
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

        Intent in = getIntent();
        pass = in.getStringExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c");
        cardid = in.getStringExtra("id");
        openView = in.getBooleanExtra("openview", false);



        prefs = new SecurePreferences(EditActivity.this, pass, "cv.xml");
        // The record is one ///-joined string in the order AddCardActivity writes: name, number,
        // holder, expiry, CVV, PIN, brand.
        String card_details = prefs.getString(cardid, "");
        // The limit -1 keeps trailing empty strings, so a blank PIN still yields its field. The
        // brand at index 6 is not read here.
        String[] card_detail = card_details.split("///", -1);

        String ecardname = card_detail[0];

        String epan = card_detail[1];
        String ecardholder = card_detail[2];
        String eexpiry = card_detail[3];
        String ecvv = card_detail[4];
        String epin = card_detail[5];

        // Regroups the stored digits as they appear after a scan. Example: 5500000000000004
        // becomes "5500 0000 0000 0004", with spaces added at 4, 9 and 14.
        StringBuilder pan_sb = new StringBuilder(epan);
        for (int i = 4; i < pan_sb.length(); i += 5) {
            pan_sb.insert(i, " ");
        }

        editCardname.setText(ecardname);
        editPan.setText(pan_sb.toString());
        editCardholder.setText(ecardholder);
        editExpiry.setText(eexpiry);
        editCvv.setText(ecvv);
        editPin.setText(epin);

        // The watcher is attached after the fields are filled, so the loaded expiry is shown as
        // stored without passing through the mask.
        editExpiry.addTextChangedListener(Mask.insert("##/####", editExpiry));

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
                // matches("") is true only for an empty string, so every field needs at least one
                // character before the card can be saved.
                if (!editCardname.getText().toString().matches("") &&
                        !editPan.getText().toString().matches("") &&
                        !editCardholder.getText().toString().matches("") &&
                        !editExpiry.getText().toString().matches("") &&
                        !editCvv.getText().toString().matches("") &&
                        !editPin.getText().toString().matches("")) {

                    // Spaces from the grouped display are stripped before the Luhn check; the call
                    // also sets isValid for the next line.
                    cardbrand = checkCardBrand(
                            editPan.getText().toString().replaceAll("\\s+", ""),
                            editExpiry.getText().toString(),
                            editCardholder.getText().toString()
                    );
                    if (isValid) {
                        saveCard();
                    } else {
                        // A failing number can still be saved through the positive button; the
                        // negative button only closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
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

            // Same parsing as when a card is added. Example: "03/27" gives month 3 and year 27,
            // which becomes 2027. Here a brand lookup that throws, or that yields "Unknown", is
            // replaced by the localized strDesconhecido string.
            private String checkCardBrand(String panTmp, String expiryTmp, String holderTmp) {
                int yearExpiry = 2999;
                int monthExpiry = 12;
                try {
                    String[] expiry = expiryTmp.split("/");
                    monthExpiry = Integer.valueOf(expiry[0]);
                    yearExpiry = Integer.valueOf(expiry[1]);
                    if (String.valueOf(yearExpiry).length() == 2)
                        yearExpiry = Integer.valueOf("20" + String.valueOf(yearExpiry));
                } catch (Exception e) {
                    Log.i("techrcslog", "expiry error");
                }

                AccountNumber panInterface = AccountNumbers.completeAccountNumber(panTmp);

                ExpirationDate expiryInterface;
                try {
                    expiryInterface = new ExpirationDate(yearExpiry, monthExpiry);
                } catch (Exception e) {
                    // Used when the library constructor throws for the parsed month and year.
                    expiryInterface = new ExpirationDate(2999, 12);
                }
                Name holderInterface = new Name(holderTmp);
                BankCard bankCard = new BankCard(panInterface, expiryInterface, holderInterface);

                if (bankCard.isExpired()) {
                    isExpired = true;
                } else
                    isExpired = false;

                if (panInterface.passesLuhnCheck()) {
                    isValid = true;
                } else
                    isValid = false;
                try {
                    cardbrand = panInterface.getCardBrand().toString();
                } catch (Exception e) {
                    cardbrand = getResources().getString(R.string.strDesconhecido);
                }

                // matches requires the whole string to equal Unknown, so only that exact brand
                // name is replaced.
                if (cardbrand.matches("Unknown"))
                    cardbrand = getResources().getString(R.string.strDesconhecido);

                return cardbrand;
            }
        });
    }

    /**
     * Rewrites the record under cardid in the same field order it was read in, so num_cards and
     * the other records are left unchanged. cardbrand comes from the checkCardBrand call the click
     * handler made just before.
     */
    private void saveCard() {
        String editCardname_value = editCardname.getText().toString();
        String edit_pan_value = editPan.getText().toString().replaceAll("\\s+", "");
        String edit_holder_value = editCardholder.getText().toString();
        String edit_exp_value = editExpiry.getText().toString();
        String edit_cvv_value = editCvv.getText().toString();
        String edit_pin_value = editPin.getText().toString();
        String concat_card_details = editCardname_value + "///" + edit_pan_value + "///" + edit_holder_value + "///" + edit_exp_value + "///" + edit_cvv_value + "///"
                + edit_pin_value + "///" + cardbrand + "///";

        SecurePreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so ShowCardActivity, if opened next, reads the updated
        // record.
        editor.putString(cardid, concat_card_details);
        editor.commit();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.strSalvo), Toast.LENGTH_SHORT).show();
        if (openView) {
            Intent intent = new Intent(EditActivity.this, ShowCardActivity.class);
            // The passphrase and key are forwarded under the same extra names this activity read
            // them from.
            intent.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", pass);
            intent.putExtra("id", cardid);
            startActivity(intent);
        }

        isBackPressed = true;
        finish();
    }


    @Override
    public void onBackPressed() {
        isBackPressed = true;
        finish();
    }

    @Override
    protected void onPause() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // With autolock on and no exit of this screen under way, the relaunch flag is set and this
        // screen closes.
        if (settings.getBoolean("autolock", false) && !isBackPressed) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("relaunch", true);
            editor.commit();
            finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // FLAG_SECURE keeps the card details out of screenshots and recent-app previews while the
        // screenshot setting is on.
        if (settings.getBoolean("screenshot", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

}
