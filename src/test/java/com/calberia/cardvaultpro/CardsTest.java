/*
 * Drives the card screens through Robolectric with Vault's shared helpers: the list, adding from a
 * scan result, the expiry mask, the Luhn warning, viewing with reveal and copy, editing and
 * deleting. A card record is one string of "///"-separated fields in the order name, number,
 * holder, expiry, CVV, PIN, brand, ending in "///". The assertions read records back from the
 * store and rebuild the list by pausing and resuming its activity.
 */
package com.calberia.cardvaultpro;

import static com.calberia.cardvaultpro.Vault.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    /**
     * Joins the list rows' names, each followed by ';', e.g. "Visa;Master;".
     */
    private String names(MainActivity main) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < main.adapter.getCount(); i++) names.append(main.adapter.getItemName(i)).append(";");
        return names.toString();
    }

    @Test
    public void listShowsSavedCardsAndOpensThem() {
        ActivityController<MainActivity> list = firstRun();
        MainActivity main = list.get();
        addCard("Visa", "4111111111111111");
        addCard("Master", "5555555555554444");
        // Resuming reruns loadCards, which picks up the records added in the meantime.
        list.pause().resume();    // back from the add form
        assertEquals("Visa;Master;", names(main));
        // Position 1 is the second row, whose record key is card_1.
        main.listCards.performItemClick(null, 1, 1);
        assertEquals("card_1", next(ShowCardActivity.class).getStringExtra("id"));
        main.findViewById(R.id.fab).performClick();
        assertEquals(PASS, next(AddCardActivity.class).getStringExtra(KEY));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        next(SettingsActivity.class);
    }

    private AddCardActivity scan(int result, Card card) {
        return scan(result, card, withPass(new Intent()));
    }

    private AddCardActivity scan(int result, Card card, Intent intent) {
        AddCardActivity add = start(AddCardActivity.class, intent);
        // Starting the add form starts a scan for result at once; the test then answers it with
        // the given result code.
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(ScanCardIntent.ACTION_SCAN_CARD, request.intent.getAction());
        // A null card sends no data intent, as a cancelled or failed scan would.
        shadowOf(add).receiveResult(request.intent, result, card == null ? null : new Intent().putExtra("RESULT_PAYCARDS_CARD", card));
        return add;
    }

    @Test
    public void addACardFromAScan() {
        ActivityController<MainActivity> list = firstRun();
        list.get().findViewById(R.id.fab).performClick();
        // Uses the intent the list's button started, so the add form gets the password the way the
        // app passes it.
        AddCardActivity add = scan(Activity.RESULT_OK, new Card("4111111111111111", "12/27", "ANA LIMA"), next(AddCardActivity.class));
        // The number shows in groups of four but is saved without spaces, as the record below
        // shows.
        assertEquals("4111 1111 1111 1111", add.editPan.getText().toString());
        assertEquals("12/27", add.editExpiry.getText().toString());
        assertEquals("ANA LIMA", add.editCardholder.getText().toString());
        // Name, CVV and PIN are still empty, so saving is refused.
        add.btnSalvarCartao.performClick();
        assertEquals(str(R.string.strPreenchaCampos), snackbar(add));
        add.editCardname.setText("Daily");
        add.editCvv.setText("123");
        add.editPin.setText("9876");
        add.btnSalvarCartao.performClick();
        assertEquals(str(R.string.strSalvo), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertFalse(add.isExpired);
        // The brand field, Visa, is filled in on save for this number; in the edit test an
        // all-zero number gets strDesconhecido.
        assertEquals("Daily///4111111111111111///ANA LIMA///12/27///123///9876///Visa///", record(0));
        list.pause().resume();
        assertEquals("Daily;", names(list.get()));
    }

    @Test
    public void scanCancelledOrFailedAndScanAgain() {
        // RESULT_CANCELED and RESULT_FIRST_USER give different messages.
        assertEquals(str(R.string.strScanCancelada), snackbar(scan(Activity.RESULT_CANCELED, null)));
        AddCardActivity add = scan(Activity.RESULT_FIRST_USER, null);
        assertEquals(str(R.string.strScanFailed), snackbar(add));
        // The add form's button asks for a new scan.
        add.findViewById(R.id.fab).performClick();
        assertNotNull(shadowOf(add).getNextStartedActivityForResult());
    }

    @Test
    public void expiryMaskInsertsTheSlashAndStopsAtItsLength() {
        AddCardActivity add = scan(Activity.RESULT_CANCELED, null);
        // Typed one key at a time: after six digits the mask reads 12/2027, and the two 9s are
        // dropped.
        for (char c : "12202799".toCharArray()) add.editExpiry.append(String.valueOf(c));
        assertEquals("12/2027", add.editExpiry.getText().toString());
        // Deleting "/2" leaves 12027, which the mask puts back as 12/027.
        add.editExpiry.getText().delete(2, 4);
        assertEquals("12/027", add.editExpiry.getText().toString());
        // Deleting "027" leaves "12/"; the mask writes a literal only before a digit, so the slash
        // goes too.
        add.editExpiry.getText().delete(3, 6);
        assertEquals("12", add.editExpiry.getText().toString());
    }

    @Test
    public void failingLuhnAsksFirst() {
        // 4111111111111112 fails the Luhn check while the same number ending in 1 passes; 01/20 is
        // the expiry.
        AddCardActivity add = scan(Activity.RESULT_OK, new Card("4111111111111112", "01/20", "ANA LIMA"));
        add.editCardname.setText("Typo");
        add.editCvv.setText("1");
        add.editPin.setText("2");
        add.btnSalvarCartao.performClick();
        assertTrue(add.isExpired);
        assertEquals(str(R.string.strCartaoInvalido2), message(dialog()));
        // NO keeps the form open with its input and stores nothing.
        press(NO);
        assertFalse(add.isFinishing());
        assertEquals("4111 1111 1111 1112", add.editPan.getText().toString());
        assertNull(record(0));
        add.btnSalvarCartao.performClick();
        // YES saves the card as entered.
        press(YES);
        assertTrue(record(0).startsWith("Typo///4111111111111112///"));
    }

    @Test
    public void showACardRevealAndCopy() {
        firstRun();
        addCard("Daily", "4111111111111111");
        ShowCardActivity show = start(ShowCardActivity.class, withId("card_0"));
        assertEquals("4111 1111 1111 1111", show.textPan.getText().toString());
        // CVV and PIN stay masked until revealed, and a second tap masks them again.
        assertEquals("***", show.textCvv.getText().toString());
        assertEquals("****", show.textPin.getText().toString());
        show.btnRevealCvv.performClick();
        show.btnRevealPin.performClick();
        assertEquals("123", show.textCvv.getText().toString());
        assertEquals("4321", show.textPin.getText().toString());
        show.btnRevealCvv.performClick();
        assertEquals("***", show.textCvv.getText().toString());

        // These two arrays are matched by index: each copy button must put the value at the same
        // index on the clipboard.
        ImageButton[] copy = {show.btnCopyCardname, show.btnCopyPan, show.btnCopyCardholder, show.btnCopyExpiry,
                show.btnCopyCvv, show.btnCopyPin, show.btnCopyCardbrand};
        String[] values = {"Daily", "4111111111111111", "ANA LIMA", "09/30", "123", "4321", "Visa"};
        ClipboardManager clipboard = context().getSystemService(ClipboardManager.class);
        for (int i = 0; i < copy.length; i++) {
            copy[i].performClick();
            assertEquals(values[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
        assertEquals(str(R.string.strCopiado), snackbar(show));

        // A record whose last fields are empty still opens, in the view and the editor.
        store(PASS, "cv.xml").edit().putString("card_1", "Old///4111111111111111///ANA LIMA///09/30///123//////").commit();
        // Split on "///" as the list does, this record gives five parts, since Java's split drops
        // trailing empty strings; the missing brand and PIN show as empty.
        assertEquals("", start(ShowCardActivity.class, withId("card_1")).textCardbrand.getText().toString());
        assertEquals("", start(EditActivity.class, withId("card_1")).editPin.getText().toString());
    }

    @Test
    public void editACardFromTheViewAndItsMenu() {
        ActivityController<MainActivity> list = firstRun();
        MainActivity main = list.get();
        addCard("Daily", "4111111111111111");
        ShowCardActivity show = start(ShowCardActivity.class, withId("card_0"));
        shadowOf(show).clickMenuItem(R.id.action_edit);
        // The menu's edit item starts the editor with "openview" set.
        assertTrue(next(EditActivity.class).getBooleanExtra("openview", false));
        show = start(ShowCardActivity.class, withId("card_0"));
        show.findViewById(R.id.fab).performClick();
        // The view's button closes the view and starts the editor.
        assertTrue(show.isFinishing());
        EditActivity edit = start(EditActivity.class, next(EditActivity.class));
        assertEquals("4111 1111 1111 1111", edit.editPan.getText().toString());
        assertEquals("09/30", edit.editExpiry.getText().toString());

        edit.editCardname.setText("");
        edit.btnSalvarCartao.performClick();
        assertEquals(str(R.string.strPreenchaCampos), snackbar(edit));
        edit.editCardname.setText("Travel");
        // Spaces in the typed number are removed on save, and this number's brand becomes
        // strDesconhecido.
        edit.editPan.setText("0000 0000 0000 0000");
        edit.btnSalvarCartao.performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Travel///0000000000000000///ANA LIMA///09/30///123///4321///" + str(R.string.strDesconhecido) + "///", record(0));
        // Saving from the editor opens the card's view again, showing the new name.
        show = start(ShowCardActivity.class, next(ShowCardActivity.class));
        assertEquals("Travel", show.textCardname.getText().toString());
        list.pause().resume();
        assertEquals("Travel;", names(main));
    }

    @Test
    public void deleteACard() {
        ActivityController<MainActivity> list = firstRun();
        MainActivity main = list.get();
        addCard("Daily", "4111111111111111");
        addCard("Travel", "5555555555554444");
        ShowCardActivity show = start(ShowCardActivity.class, withId("card_0"));
        shadowOf(show).clickMenuItem(R.id.action_delete);
        assertTrue(show.isFinishing());
        // Deleting empties the record rather than removing it, so card_1 keeps its key.
        assertEquals("", record(0));
        list.pause().resume();
        assertEquals("Travel;", names(main));
        // Row 0 is now Travel, whose key is card_1.
        main.listCards.performItemClick(null, 0, 0);
        show = start(ShowCardActivity.class, next(ShowCardActivity.class));
        assertEquals("Travel", show.textCardname.getText().toString());
    }
}
