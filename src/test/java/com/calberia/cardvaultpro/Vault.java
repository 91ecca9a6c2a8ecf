package com.calberia.cardvaultpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.securepreferences.SecurePreferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: start screens as the app starts them, and read what they show. */
class Vault {
    static final String KEY = "d4v4125fg365gm55s6dvv7f4bv7k6cb43c";
    static final String PASS = "s3cret";

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static String str(int id) { return context().getString(id); }

    /** The fingerprint sensor: BiometricManager's answer (BIOMETRIC_SUCCESS, _ERROR_NONE_ENROLLED, ...). */
    static void sensor(int canAuthenticate) {
        ShadowBiometricManager shadow = Shadow.extract(context().getSystemService(BiometricManager.class));
        shadow.setCanAuthenticate(canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS);
        // Any other non-zero type is answered as the status itself.
        if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) shadow.setAuthenticatorType(canAuthenticate);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen the app started, checked to be of the given class. */
    static Intent next(Class<?> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper, giving the biometric prompt's executor thread time to post back. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First run without a fingerprint sensor: sets the password and returns the card list. */
    static ActivityController<MainActivity> firstRun() {
        sensor(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
        InitialActivity initial = launchFresh();
        savePassword(initial, PASS, PASS);
        start(LoginActivity.class, next(LoginActivity.class));
        return Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
    }

    /** A fresh install's launch: the login screen hands over to the intro. */
    static InitialActivity launchFresh() {
        assertTrue(start(LoginActivity.class, null).isFinishing());
        return start(InitialActivity.class, next(InitialActivity.class));
    }

    static void savePassword(InitialActivity initial, String pass, String again) {
        initial.btnOk.performClick();
        initial.editPass.setText(pass);
        initial.editPassAgain.setText(again);
        initial.btnPass.performClick();
    }

    static SecurePreferences store(String password, String file) {
        return new SecurePreferences(context(), password, file);
    }

    static Intent withPass(Intent intent) { return intent.putExtra(KEY, PASS); }

    static Intent withId(String id) { return withPass(new Intent()).putExtra("id", id); }

    /** Saves a card through the add form, the scanner cancelled, and returns its record. */
    static String addCard(String name, String pan) {
        AddCardActivity add = start(AddCardActivity.class, withPass(new Intent()));
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        add.editCardname.setText(name);
        add.editPan.setText(pan);
        add.editCardholder.setText("ANA LIMA");
        add.editExpiry.setText("0930");
        add.editCvv.setText("123");
        add.editPin.setText("4321");
        add.btnSalvarCartao.performClick();
        return record(store(PASS, "cv.xml").getInt("num_cards", 0) - 1);
    }

    static String record(int n) { return store(PASS, "cv.xml").getString("card_" + n, null); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String message(Dialog dialog) { return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString(); }

    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;

    /** The text of the snackbar a screen shows. */
    static String snackbar(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        View text = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
