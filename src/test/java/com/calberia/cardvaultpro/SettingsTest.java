/*
 * Covers the two switches of the settings screen. With autolock on, a screen left from outside the
 * app finishes and sets "relaunch", and the resumed list then finishes and starts login; screens
 * left by in-app navigation do neither. With the screenshot switch on, every screen gets
 * FLAG_SECURE, and with it off none does.
 */
package com.calberia.cardvaultpro;

import static com.calberia.cardvaultpro.Vault.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings from the card list and flips the switch with that key. */
    private void turnOn(ActivityController<MainActivity> list, String key) {
        // Settings is reached through the list's menu, so the list sees in-app navigation.
        shadowOf(list.get()).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = start(SettingsActivity.class, next(SettingsActivity.class));
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().getFragments().get(0);
        SwitchPreferenceCompat autolock = fragment.findPreference("autolock");
        SwitchPreferenceCompat screenshot = fragment.findPreference("screenshot");
        // Both switches must start off, so each test turns on exactly one.
        assertFalse(autolock.isChecked() || screenshot.isChecked());
        fragment.findPreference(key).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean(key, false));
        // Resuming the list clears its in-app mark, as a real return from settings would.
        list.pause().resume();     // back from the settings
    }

    /** Leaves the app from a screen: it pauses without navigating inside the app. */
    private <T extends Activity> T leave(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Lets three seconds of main looper time pass, so the pause comes well after the screen
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A pause with no activity started is how leaving the app looks to the screen.
        return controller.pause().get();
    }

    @Test
    public void autolockClosesCardScreensAndLocksTheList() {
        ActivityController<MainActivity> list = firstRun();
        addCard("Daily", "4111111111111111");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        Intent card = withId("card_0");
        // Autolock off: nothing locks.
        assertFalse(leave(ShowCardActivity.class, card).isFinishing());
        assertFalse(list.pause().get().isFinishing());
        list.resume();

        turnOn(list, "autolock");
        // The button marks in-app navigation, so this pause doesn't finish the list.
        list.get().findViewById(R.id.fab).performClick();     // in-app navigation
        assertFalse(list.pause().get().isFinishing());
        list.resume();
        next(AddCardActivity.class);
        assertNotNull(addCard("Travel", "5555555555554444"));
        // Adding a card while autolock is on leaves "relaunch" unset.
        assertFalse(prefs.getBoolean("relaunch", false));
        // Scanning again from the add form, well after it opened, is in-app navigation too.
        ActivityController<AddCardActivity> add = Robolectric.buildActivity(AddCardActivity.class, withPass(new Intent())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        add.get().findViewById(R.id.fab).performClick();
        assertFalse(add.pause().get().isFinishing());
        assertFalse(prefs.getBoolean("relaunch", false));

        Class<?>[] screens = {AddCardActivity.class, EditActivity.class, ShowCardActivity.class};
        for (Class<?> screen : screens) {
            // new Intent(card) gives each screen its own copy of the card intent.
            assertTrue(leave(screen.asSubclass(Activity.class), new Intent(card)).isFinishing());
            assertTrue(prefs.getBoolean("relaunch", false));
            list.resume();
            // The resumed list sees "relaunch", clears it, starts login and finishes.
            assertTrue(list.get().isFinishing());
            assertFalse(prefs.getBoolean("relaunch", false));
            LoginActivity login = start(LoginActivity.class, next(LoginActivity.class));
            assertTrue(login.editPass.isShown());
            // A fresh list replaces the finished one; pausing it right after setup counts as
            // leaving, because its resume cleared the mark, so it finishes too.
            list = Robolectric.buildActivity(MainActivity.class, withPass(new Intent())).setup();
            list.pause();
        }
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void screenshotBlockingSecuresEveryScreen() {
        ActivityController<MainActivity> list = firstRun();
        addCard("Daily", "4111111111111111");
        Intent card = withId("card_0");
        Class<?>[] screens = {LoginActivity.class, InitialActivity.class, MainActivity.class, AddCardActivity.class,
                EditActivity.class, ShowCardActivity.class, SettingsActivity.class};
        for (boolean on : new boolean[] {false, true}) {
            if (on) turnOn(list, "screenshot");
            for (Class<?> screen : screens) {
                // Each screen gets the card intent, so screens that need a card id can open.
                Activity activity = start(screen.asSubclass(Activity.class), new Intent(card));
                int flags = activity.getWindow().getAttributes().flags;
                // The screen name is the failure message.
                assertEquals(screen.getSimpleName(), on, (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
            }
        }
    }
}
