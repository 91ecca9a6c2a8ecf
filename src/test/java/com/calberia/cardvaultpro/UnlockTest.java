/*
 * Covers first-run password setup and the offer to unlock by fingerprint, then login by password
 * and by fingerprint. Vault.sensor is given a BiometricManager status before each fresh launch.
 * The tests check which layout, toast or dialog appears, what lands in the preference files a.xml,
 * f.xml and cv.xml, and what extra the next started activity carries.
 */
package com.calberia.cardvaultpro;

import static com.calberia.cardvaultpro.Vault.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    @Test
    public void firstRunSetsThePasswordAndOpensTheList() {
        // With no fingerprint hardware, saving the password leads to login with no fingerprint
        // question.
        sensor(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
        InitialActivity initial = launchFresh();
        assertTrue(initial.relativeFirst.isShown());
        assertFalse(initial.relativeSecond.isShown());

        // After an empty attempt, the second part of the form shows along with the fill-in toast.
        savePassword(initial, "", "");
        assertTrue(initial.relativeSecond.isShown());
        assertEquals(str(R.string.strPreenchaCampos), ShadowToast.getTextOfLatestToast());
        savePassword(initial, PASS, "other");
        assertEquals(str(R.string.strSenhaNaoCoincide), ShadowToast.getTextOfLatestToast());
        // Matching passwords are saved; login and then the list open in turn, and the list gets
        // the password under KEY with no cards.
        savePassword(initial, PASS, PASS);
        start(LoginActivity.class, next(LoginActivity.class));
        MainActivity main = start(MainActivity.class, next(MainActivity.class));
        assertEquals(PASS, main.getIntent().getStringExtra(KEY));
        assertEquals(0, main.listCards.getCount());

        // Setup leaves init false in a.xml and the password under "pass" in cv.xml, which is
        // opened with that same password.
        assertFalse(store(null, "a.xml").getBoolean("init", true));
        assertEquals(PASS, store(PASS, "cv.xml").getString("pass", ""));
        // A later login started with no intent stays open and asks for the password.
        LoginActivity again = start(LoginActivity.class, null);
        assertFalse(again.isFinishing());
        assertTrue(again.editPass.isShown());
    }

    private InitialActivity askFingerprint(int sensor) {
        // Set before launchFresh, so the setup screen sees this sensor state.
        Vault.sensor(sensor);
        InitialActivity initial = launchFresh();
        savePassword(initial, PASS, PASS);
        assertEquals(str(R.string.strHabilitarDigital), message(dialog()));
        return initial;
    }

    @Test
    public void fingerprintYesStoresThePasswordForIt() {
        askFingerprint(BiometricManager.BIOMETRIC_SUCCESS);
        press(YES);
        // YES stores the password in f.xml and sets "biometrics" both in a.xml and in the default
        // preferences.
        assertEquals(PASS, store(null, "f.xml").getString("pass", ""));
        assertTrue(store(null, "a.xml").getBoolean("biometrics", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("biometrics", false));
        assertEquals(PASS, next(LoginActivity.class).getStringExtra(KEY));
    }

    @Test
    public void fingerprintNoShowsInfoThenTheList() {
        askFingerprint(BiometricManager.BIOMETRIC_SUCCESS);
        press(NO);
        // NO brings up an info dialog first; its YES goes to login with the extra "a" set.
        assertEquals(str(R.string.strNaoHabilitado), message(dialog()));
        press(YES);
        assertTrue(next(LoginActivity.class).getBooleanExtra("a", false));
        assertFalse(store(null, "a.xml").getBoolean("biometrics", false));
    }

    @Test
    public void fingerprintNoneEnrolledShowsInfoThenTheList() {
        askFingerprint(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        // With no fingerprints enrolled, YES leads to a different info dialog.
        press(YES);
        assertEquals(str(R.string.strSemImpressoes), message(dialog()));
        press(YES);
        assertTrue(next(LoginActivity.class).getBooleanExtra("a", false));
    }

    @Test
    public void passwordLogin() {
        firstRun();
        LoginActivity login = start(LoginActivity.class, null);
        login.btnLogin.performClick();
        assertEquals(str(R.string.strPreenchaCampos), ShadowToast.getTextOfLatestToast());
        login.editPass.setText("wrong");
        login.btnLogin.performClick();
        assertEquals(str(R.string.strSenhaIncorreta), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(login.editPass.isShown());
        login.editPass.setText(PASS);
        login.btnLogin.performClick();
        assertEquals(PASS, next(MainActivity.class).getStringExtra(KEY));
    }

    private LoginActivity fingerprintLogin() {
        askFingerprint(BiometricManager.BIOMETRIC_SUCCESS);
        press(YES);
        // Started with an empty intent after fingerprint setup, login shows the fingerprint image
        // instead of the password field.
        LoginActivity login = start(LoginActivity.class, new Intent());
        settle();
        assertTrue(login.imageFingerprint.isShown());
        assertFalse(login.editPass.isShown());
        return login;
    }

    private void assertShown(LoginActivity login, boolean image, boolean buttons, boolean form) {
        // The image is checked by its own visibility only; the buttons and the form are checked
        // with isShown, which also needs every ancestor visible.
        assertEquals(image, login.imageFingerprint.getVisibility() == View.VISIBLE);
        assertEquals(buttons, login.btnBiometricsSenha.isShown());
        assertEquals(form, login.editPass.isShown() && login.btnLogin.isShown());
    }

    @Test
    public void fingerprintLoginOpensTheList() {
        fingerprintLogin();
        // Robolectric's shadow answers the open prompt, and the list then gets the password.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
        assertEquals(PASS, next(MainActivity.class).getStringExtra(KEY));
    }

    @Test
    public void fingerprintFailureCancelLockoutAndRetry() {
        LoginActivity login = fingerprintLogin();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        settle();
        assertEquals(str(R.string.strBiometricsAuthenticationFailed), login.textBiometricsStatus.getText().toString());
        assertShown(login, true, true, false);
        // btnBiometricsSenha swaps to the password form and hides the image.
        login.btnBiometricsSenha.performClick();
        assertShown(login, false, false, true);

        // Tapping the image opens the prompt again.
        login.imageFingerprint.performClick();
        settle();
        // The prompt's negative button counts as a cancel and shows its own status.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "cancel");
        settle();
        assertEquals(str(R.string.strBiometricsCancelado), login.textBiometricsStatus.getText().toString());
        assertShown(login, true, true, false);

        login.btnBiometricsAgain.performClick();
        settle();
        // Lockout leaves only the password form, with btnBiometricsAgain hidden.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "lockout");
        settle();
        assertShown(login, false, false, true);
        assertFalse(login.btnBiometricsAgain.isShown());

        // performClick runs the listener even on a hidden view, so a new prompt still starts and
        // can succeed.
        login.btnBiometricsAgain.performClick();
        settle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
        next(MainActivity.class);
    }

    @Test
    public void helpDialogIsTitledWithTheAppName() {
        firstRun();
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.fab).performClick();
        assertEquals(str(R.string.strLoginHelp), message(dialog()));
        // The dialog's title view is found by AppCompat's alertTitle id.
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(str(R.string.app_name), title.getText().toString());
    }
}
