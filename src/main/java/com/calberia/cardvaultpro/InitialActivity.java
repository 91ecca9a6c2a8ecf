/*
 * Runs first-time setup: the user chooses a password, setup is marked done, and fingerprint unlock
 * is optionally turned on before LoginActivity takes over. The screen opens on relativeFirst, and
 * btnOk swaps it for relativeSecond, where btnPass checks the two password fields. When the fields
 * match, the password is stored in "cv.xml" SecurePreferences opened with that same password, and
 * "init" is set false in "a.xml". isBiometricsSupported fills biometrics_status, which
 * askHabilitarBiometrics reads later to decide whether to warn that no fingerprints are enrolled.
 * Completing the flow starts LoginActivity with extra "a" set true and the password, then finishes
 * this activity.
 */
package com.calberia.cardvaultpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.preference.PreferenceManager;

import com.securepreferences.SecurePreferences;

public class InitialActivity extends AppCompatActivity {

  RelativeLayout relativeFirst, relativeSecond;
  EditText editPass, editPassAgain;
  Button btnPass, btnOk;
  /**
   * prefs is opened with the chosen password over cv.xml, while prefsA and prefsF use a null
   * password over a.xml and f.xml.
   */
  SecurePreferences prefs, prefsA, prefsF;
  /**
   * editorA is created in btnPass's handler and reused in askHabilitarBiometrics, so the dialog
   * path depends on that handler having run first.
   */
  SecurePreferences.Editor editor, editorA, editorF;
  /**
   * isBiometricsSupported sets this to ok, none, unavailable or no_hardware; it stays empty for
   * any other canAuthenticate result.
   */
  String biometrics_status = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_initial);

      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      relativeFirst = findViewById(R.id.relativeLayoutFirst);
      relativeSecond = findViewById(R.id.relativeLayoutSecond);
      btnOk = findViewById(R.id.btnOk);
      editPass = findViewById(R.id.editPass);
      editPassAgain = findViewById(R.id.editPassAgain);
      btnPass = findViewById(R.id.btnPass);
      // Opened here because both btnPass and the biometrics dialog write flags into a.xml.
      prefsA = new SecurePreferences(this, (String) null, "a.xml");

      // setStatusBarColor and setNavigationBarColor exist only from Lollipop, so older devices
      // keep the default bar colours.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           Window window = this.getWindow();
           window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
           window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
           window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
           window.setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
      }

      btnPass.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // matches("") treats the text as a regex that only the empty string satisfies, so a
              // field that holds only spaces still counts as filled.
              if (!editPass.getText().toString().matches("") && !editPassAgain.getText().toString().matches("")) {   // os campos não estão vazios

                  if (editPass.getText().toString().equals(editPassAgain.getText().toString())) {   // as senhas coincidem
                      // The password is both the key of cv.xml and the value stored under "pass",
                      // so LoginActivity can test a candidate by opening the file with it and
                      // comparing.
                      prefs = new SecurePreferences(InitialActivity.this, editPass.getText().toString(), "cv.xml");
                      editorA = prefsA.edit();
                      // init must be committed as false before leaving; otherwise LoginActivity's
                      // first-run check sends the user straight back here.
                      editorA.putBoolean("init", false);
                      editorA.commit();
                      editor = prefs.edit();
                      editor.putString("pass", editPass.getText().toString());
                      editor.commit();

                      // This returns true also when the hardware exists but nothing is enrolled;
                      // askHabilitarBiometrics then handles that "none" case with an extra notice.
                      if (isBiometricsSupported(getApplicationContext())) {     // biometria é compatível com o device
                          askHabilitarBiometrics();
                      } else {    // biometria não é compatível com o device
                          Intent intent = new Intent(InitialActivity.this, LoginActivity.class);
                          // "a" true tells LoginActivity to call unlockApp at once with the passed
                          // password instead of showing a prompt.
                          intent.putExtra("a", true);
                          intent.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", editPass.getText().toString());
                          startActivity(intent);
                          finish();
                      }

                  } else {    // as senhas não coincidem
                      Toast.makeText(getApplicationContext(), getResources().getString(R.string.strSenhaNaoCoincide), Toast.LENGTH_SHORT).show();
                  }
              } else {    // os campos estão vazios
                  Toast.makeText(getApplicationContext(), getResources().getString(R.string.strPreenchaCampos), Toast.LENGTH_SHORT).show();
              }
          }
      });

      // Only swaps the intro panel for the password panel; no data is touched.
      btnOk.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              relativeFirst.setVisibility(View.GONE);
              relativeSecond.setVisibility(View.VISIBLE);
          }
      });

  }

  @Override
  public void onResume() {
      super.onResume();
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(InitialActivity.this);
      // FLAG_SECURE is added only when the "screenshot" preference is true and is never cleared
      // here; checking on every resume applies a changed setting when the user returns.
      if (sharedPref.getBoolean("screenshot", false)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }

  /**
   * A single listener serves both dialog buttons and tells them apart by the which argument.
   */
  private void askHabilitarBiometrics() {
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                      // Yes stores a copy of the password in f.xml, which LoginActivity's
                      // unlockBiometrics reads back after a fingerprint match.
                      prefsF = new SecurePreferences(InitialActivity.this, (String) null, "f.xml");
                      editorF = prefsF.edit();
                      editorF.putString("pass", editPass.getText().toString());
                      editorF.commit();

                      // The flag goes into a.xml, which LoginActivity reads at startup, and also
                      // into the default shared preferences.
                      editorA.putBoolean("biometrics", true);
                      editorA.commit();

                      SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                      sharedPref.putBoolean("biometrics", true);
                      sharedPref.commit();

                      // biometrics_status was set by the isBiometricsSupported call in btnPass
                      // just before this dialog was shown.
                      if (biometrics_status.matches("none")) {    // o usuário não tem impressões digitais registradas
                          dialogExtraInfoBiometrics(getResources().getString(R.string.strSemImpressoes) );

                      } else {  // há impressões digitais registradas
                          Intent intent = new Intent(InitialActivity.this, LoginActivity.class);
                          intent.putExtra("a", true);
                          intent.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", editPass.getText().toString());
                          startActivity(intent);
                          finish();
                      }
                      break;

                  case DialogInterface.BUTTON_NEGATIVE:
                      // No leaves biometrics off; the notice's OK button still continues to
                      // LoginActivity.
                      dialogExtraInfoBiometrics( getResources().getString(R.string.strNaoHabilitado) );
                      break;
              }
          }
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage( getResources().getString(R.string.strHabilitarDigital) ).setPositiveButton(getResources().getString(R.string.strSim), dialogClickListener)
        .setNegativeButton(getResources().getString(R.string.strNao), dialogClickListener).show();
  }

  /**
   * Continuing happens only in the OK listener, so this activity stays open until the user
   * confirms the notice.
   */
  private void dialogExtraInfoBiometrics (String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(InitialActivity.this);
      builder.setTitle( getResources().getString(R.string.app_name) );
      builder.setMessage(message);
      builder.setPositiveButton(getResources().getString(R.string.strOk), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
              Intent intent = new Intent(InitialActivity.this, LoginActivity.class);
              intent.putExtra("a", true);
              intent.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", editPass.getText().toString());
              startActivity(intent);
              finish();
          }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
  }

  /**
   * canAuthenticate is queried again in each branch. For example, BIOMETRIC_ERROR_NONE_ENROLLED
   * sets "none" and returns true, while BIOMETRIC_ERROR_HW_UNAVAILABLE sets "unavailable" and
   * returns false.
   */
  public boolean isBiometricsSupported(Context context) {
      BiometricManager biometricManager = BiometricManager.from(context);      // verifica se o recurso de biometria é compatível com o device
      if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {     // device tem suporte a biometria
          biometrics_status = "ok";
          return true;
      } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {     // o usuário não tem impressões digitais registradas
          biometrics_status = "none";
          return true;

      } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {     // recurso de biometria indisponível no momento
          biometrics_status = "unavailable";

      } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {     // device não tem o recurso de biometria
          biometrics_status = "no_hardware";
      }

      return false;
  }

}
