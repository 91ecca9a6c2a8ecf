/*
 * Acts as the entry gate: it routes to first-run setup, to password unlock or to fingerprint
 * unlock, and opens MainActivity once a password checks out. onCreate reads "init" and
 * "biometrics" from a.xml. A first run goes to InitialActivity, an intent with "a" true unlocks at
 * once with the passed password, and enabled, supported biometrics shows the fingerprint layout
 * and starts a BiometricPrompt. setLayout switches visibility between four named modes, and the
 * prompt's callbacks choose the mode from the result they get. Both unlock paths end in unlockApp,
 * which opens cv.xml with the candidate password and compares the decrypted "pass" with it.
 */
package com.calberia.cardvaultpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.securepreferences.SecurePreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends AppCompatActivity {

  EditText editPass;
  Button btnLogin, btnBiometricsAgain, btnBiometricsSenha;
  TextView textBiometricsStatus;
  ImageView imageFingerprint;
  SecurePreferences prefs, prefsA, prefsF;
  /**
   * isBiometricsSupported sets this to ok, none, unavailable or no_hardware.
   */
  String biometrics_hw_status = "";
  /**
   * Set when the user presses Cancel, so the generic error branch does not overwrite the cancelled
   * message; authenticateBiometrics resets it for each new prompt.
   */
  boolean isBiometricsCanceled = false;
  /**
   * Runs the BiometricPrompt callbacks, which is why each callback moves its view work onto the UI
   * thread.
   */
  ExecutorService executor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_login);

      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      editPass = findViewById(R.id.editPass);
      btnLogin = findViewById(R.id.btnLogin);
      textBiometricsStatus = findViewById(R.id.textBiometricsStatus);
      imageFingerprint = findViewById(R.id.imageFingerprint);
      btnBiometricsAgain = findViewById(R.id.btnBiometricsAgain);
      btnBiometricsSenha = findViewById(R.id.btnBiometricsSenha);
      prefsA = new SecurePreferences(this, (String) null, "a.xml");

      // The default true makes a missing a.xml entry, as on a fresh install, count as a first run.
      boolean isFirstRun = prefsA.getBoolean("init", true);
      boolean isBiometricsEnabled = prefsA.getBoolean("biometrics", false);
      if (isFirstRun) {      // primeira execução (nunca foi aberto)
          Intent intent = new Intent(LoginActivity.this, InitialActivity.class);
          startActivity(intent);
          // finish does not return from onCreate, so the listeners below are still attached before
          // the activity closes.
          finish();
      } else if (!isFirstRun) {      // já foi inicializado e contém uma senha definida pelo usuário
          Intent intent = getIntent();
          // Only InitialActivity sets "a" true, right after the password has been chosen.
          boolean isPasswordJustSet = intent.getBooleanExtra("a", false);
          if (isPasswordJustSet) {     // após a senha ser definida, é chamada a atividade atual e é direcionado o desbloqueio da aplicação
              unlockApp( intent.getStringExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c") );       // desbloquear acesso
          } else if (isBiometricsEnabled && isBiometricsSupported(getApplicationContext())) {   // verifica se a biometria está habilitada e compatível com o device
              setLayout("biometrics_init");
              authenticateBiometrics();       // verifica a biometria registrada
          }
      }

      btnLogin.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // matches("") is true only for zero characters, so a password made only of spaces is
              // passed on to unlockApp.
              if (editPass.getText().toString().matches("")) {      // o campo de senha não foi preenchido, exibe mensagem
                  Toast.makeText(getApplicationContext(), getResources().getString(R.string.strPreenchaCampos), Toast.LENGTH_SHORT).show();

              } else {      // o campo de senha foi preenchido, realiza verificação da senha e o desbloqueio da aplicação
                  unlockApp( editPass.getText().toString() );
              }
          }
      });

      btnBiometricsAgain.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              setLayout("biometrics");
              authenticateBiometrics();
          }
      });

      btnBiometricsSenha.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              setLayout("senha");
          }
      });

      imageFingerprint.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // Reuses the retry handler; performClick calls the listener even while
              // btnBiometricsAgain is hidden.
              btnBiometricsAgain.performClick();
          }
      });

      FloatingActionButton fab = findViewById(R.id.fab);
      fab.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
              builder.setTitle( getResources().getString(R.string.app_name) );
              builder.setMessage( getResources().getString(R.string.strLoginHelp) );
              // A null listener means OK only dismisses the help dialog.
              builder.setPositiveButton(getResources().getString(R.string.strOk), null);
              AlertDialog dialog = builder.create();
              dialog.show();
          }
      });

  }

  /**
   * matches with these literal names works like equals because they contain no regex
   * metacharacters; an unknown name leaves every view as it is. "senha_lockout" differs from
   * "senha" only by hiding btnBiometricsAgain, so the user cannot retry the fingerprint after a
   * lockout.
   */
  private void setLayout(String s) {
      if (s.matches("biometrics_init")) {
          imageFingerprint.setVisibility(View.VISIBLE);
          textBiometricsStatus.setVisibility(View.GONE);
          btnBiometricsAgain.setVisibility(View.GONE);
          btnBiometricsSenha.setVisibility(View.GONE);
          editPass.setVisibility(View.GONE);
          btnLogin.setVisibility(View.GONE);
      } else if (s.matches("biometrics")) {
          imageFingerprint.setVisibility(View.VISIBLE);
          textBiometricsStatus.setVisibility(View.VISIBLE);
          btnBiometricsAgain.setVisibility(View.VISIBLE);
          btnBiometricsSenha.setVisibility(View.VISIBLE);
          editPass.setVisibility(View.GONE);
          btnLogin.setVisibility(View.GONE);
      } else if (s.matches("senha")) {
          // INVISIBLE keeps the image's space in the layout, unlike GONE, so the password controls
          // do not shift.
          imageFingerprint.setVisibility(View.INVISIBLE);
          textBiometricsStatus.setVisibility(View.GONE);
          btnBiometricsAgain.setVisibility(View.VISIBLE);
          btnBiometricsSenha.setVisibility(View.GONE);
          editPass.setVisibility(View.VISIBLE);
          btnLogin.setVisibility(View.VISIBLE);
      } else if (s.matches("senha_lockout")) {
          imageFingerprint.setVisibility(View.INVISIBLE);
          textBiometricsStatus.setVisibility(View.GONE);
          btnBiometricsAgain.setVisibility(View.GONE);
          btnBiometricsSenha.setVisibility(View.GONE);
          editPass.setVisibility(View.VISIBLE);
          btnLogin.setVisibility(View.VISIBLE);
      }
  }

  /**
   * Whether the candidate is right is decided by opening cv.xml with it and reading "pass" back; a
   * missing entry yields "", which never equals a non-empty candidate.
   */
  private void unlockApp(String pass) {
      prefs = new SecurePreferences(LoginActivity.this, pass, "cv.xml");
      String dec = prefs.getString("pass", "");
      if (dec.equals(pass)) {     // a senha está correta, desbloqueia a aplicação e a MainActivity é exibida
          Intent intent = new Intent(LoginActivity.this, MainActivity.class);
          // The verified password is passed on to MainActivity under the same extra key.
          intent.putExtra("d4v4125fg365gm55s6dvv7f4bv7k6cb43c", pass);
          startActivity(intent);
          finish();
      } else {     // as senhas não corresponde, exibe mensagem e mostra novamente a tela
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.strSenhaIncorreta), Toast.LENGTH_SHORT).show();
          // Every failed check returns to the password layout, including one that started from a
          // fingerprint match.
          setLayout("senha");
      }
  }

  private void authenticateBiometrics() {
      // Reset here so that a cancel in an earlier prompt does not hide error messages from this
      // one.
      isBiometricsCanceled = false;
      // The executor is created once and reused by every retry on this screen.
      if (executor == null) executor = Executors.newSingleThreadExecutor();      // uma única thread para todas as tentativas desta tela
      final BiometricPrompt biometricPrompt = new BiometricPrompt(LoginActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
              super.onAuthenticationError(errorCode, errString);
              // The callbacks arrive on the executor thread, and views may only be changed on the
              // UI thread.
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      // After a lockout, only password entry is offered.
                      if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {     // limite de tentativas de desbloqueio excedidos, desabilitar a biometria
                          textBiometricsStatus.setText(getResources().getString(R.string.strBiometricsErro) );
                          setLayout("senha_lockout");     // o usuário tem que digitar a senha

                      } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {      // o usuário cancelou a verificação
                          isBiometricsCanceled = true;
                          textBiometricsStatus.setText(getResources().getString(R.string.strBiometricsCancelado) );
                          setLayout("biometrics");

                      } else if (!isBiometricsCanceled) { // outros erros
                          textBiometricsStatus.setText(getResources().getString(R.string.strBiometricsErro));
                          setLayout("biometrics");
                      }
                  }
              });
          }

          @Override
          public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {      // a digital correspondeu
              super.onAuthenticationSucceeded(result);
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      unlockBiometrics();
                  }
              });
          }

          @Override
          public void onAuthenticationFailed() {      // a digital é diferente, mas não recebeu erro para tentar novamente
              super.onAuthenticationFailed();
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      // The failure text is shown along with the retry and password buttons.
                      textBiometricsStatus.setText(getResources().getString(R.string.strBiometricsAuthenticationFailed));
                      setLayout("biometrics");
                  }
              });
          }
      });

      BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
              .setTitle( getResources().getString(R.string.app_name) )
              .setSubtitle( getResources().getString(R.string.strVerificarBiometria) )
              .setNegativeButtonText( getResources().getString(R.string.strCancelar) )
              .build();
      biometricPrompt.authenticate(promptInfo);
  }

  private void unlockBiometrics() {
      prefsF = new SecurePreferences(LoginActivity.this, (String) null, "f.xml");
      // Reads the copy saved by InitialActivity when biometrics were enabled; with no entry, the
      // fallback "a" is checked like any typed password.
      String dec = prefsF.getString("pass", "a");
      unlockApp(dec);
  }

  /**
   * Unlike InitialActivity's version, "none" returns false here, so with no enrolled fingerprints
   * onCreate skips the prompt and the password field is used.
   */
  public boolean isBiometricsSupported(Context context) {
      BiometricManager biometricManager = BiometricManager.from(context);
      if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {     // device tem suporte a biometria
          biometrics_hw_status = "ok";
          return true;
      } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {     // o usuário não tem impressões digitais registradas
          biometrics_hw_status = "none";      // nenhum prompt pode ter sucesso, pede a senha

      } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {     // recurso de biometria indisponível no momento
          biometrics_hw_status = "unavailable";
      } else    if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {     // device não tem o recurso de biometria
          biometrics_hw_status = "no_hardware";
      }

      return false;
  }

  @Override
  public void onResume() {
      super.onResume();
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
      // Same rule as InitialActivity: secure mode is added when "screenshot" is true and is never
      // removed.
      if (sharedPref.getBoolean("screenshot", false)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Override
  protected void onDestroy() {
      // The executor exists only if a prompt was started, hence the null check; shutdown lets
      // queued callbacks finish but accepts no new tasks.
      if (executor != null) executor.shutdown();
      super.onDestroy();
  }

}
