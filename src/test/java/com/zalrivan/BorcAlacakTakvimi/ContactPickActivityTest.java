/*
 * Drives ContactPickActivity against a contacts provider registered by ContactsProviderStub and
 * filled by phoneBook before every test. Each test opens the screen with intent extras and waits
 * for the loading view to go away. It then reads the list as one string of "[x]name|phone;"
 * entries and presses buttons or rows to check the selection rules and the result intent. The
 * expected rows show numbers in ten-digit form, and contacts without a usable number do not
 * appear.
 */
package com.zalrivan.BorcAlacakTakvimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import contacts.ContactsProviderStub;

/**
 * The h2000dp qualifier gives a tall screen, so every row of the list is laid out as a child view;
 * rows() reads laid-out children only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ContactPickActivityTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts a contact row and returns the id parsed from the inserted uri, so that data rows can
     * be linked to it.
     */
    private long contact(String displayName) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
        return ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, v));
    }

    /**
     * Inserts one data row for the contact. superPrimary sets both primary flags, and the names go
     * into data2, data3 and onward in the order given.
     */
    private void data(long id, String mime, String data1, int superPrimary, String... names) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, mime);
        v.put(ContactsContract.Data.DATA1, data1);
        v.put(Phone.IS_SUPER_PRIMARY, superPrimary);
        v.put(Phone.IS_PRIMARY, superPrimary);
        for (int i = 0; i < names.length; i++) {
            v.put("data" + (i + 2), names[i]);
        }
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @Before
    public void phoneBook() {
        // The stub provider is registered first, so that the inserts below reach it.
        ContactsProviderStub.register();
        data(contact("Ali Veli"), Phone.CONTENT_ITEM_TYPE, "+90 555 123 45 67", 0);
        // Bora has no phone row, so he must not appear in the list.
        contact("Bora Telefonsuz");
        // No display name: the structured name (given, family, prefix) stands in.
        long ayse = contact(null);
        data(ayse, StructuredName.CONTENT_ITEM_TYPE, null, 0, "Ayşe", "Kaya", "Dr.");
        data(ayse, Phone.CONTENT_ITEM_TYPE, "0532 111 2233", 0);
        long cem = contact("Cem");
        data(cem, Phone.CONTENT_ITEM_TYPE, "0212 000 0000", 0);
        // Cem has two numbers; the list is expected to show the super-primary 555-987-6543, not
        // the first one inserted.
        data(cem, Phone.CONTENT_ITEM_TYPE, "555-987-6543", 1);
        data(contact("Ali_Can"), Phone.CONTENT_ITEM_TYPE, "(0544) 222 33 44", 0);
        // A 0090 prefix: dropping 00 leaves 12 digits starting with 90, and dropping those gives
        // 5055556677.
        data(contact("AliXCan"), Phone.CONTENT_ITEM_TYPE, "0090 505 555 66 77", 0);
        // 112 has only three digits and cannot reach ten, and the expected rows leave Acil out.
        data(contact("Acil"), Phone.CONTENT_ITEM_TYPE, "112", 0);
    }

    private Activity open(Intent extras) {
        Activity a = Robolectric.buildActivity(ContactPickActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), ContactPickActivity.class)).setup().get();
        awaitList(a);
        return a;
    }

    /**
     * The list loads off the main thread. This polls up to 500 times, 10 ms apart (about 5
     * seconds), idling the main looper so that posted results are applied, and stops once the
     * loading view is no longer visible. The final idle runs any work posted after the last check.
     */
    private static void awaitList(Activity a) {
        for (int i = 0; i < 500 && a.findViewById(R.id.contact_loading).getVisibility() == View.VISIBLE; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.contact_list);
    }

    /**
     * Renders each laid-out row as a tick mark, the name, "|", the phone and ";", so a whole list
     * can be compared as one string.
     */
    private static String rows(Activity a) {
        StringBuilder sb = new StringBuilder();
        ListView lv = list(a);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            sb.append(((CheckBox) row.findViewById(R.id.contact_cb)).isChecked() ? "[x]" : "[ ]")
                    .append(((TextView) row.findViewById(R.id.contact_name)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.contact_phone)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Counts the "[x]" marks: n marks split the text into n+1 parts. For example, "[x]A;[
     * ]B;[x]C;" splits into "", "A;[ ]B;" and "C;", which gives 3 - 1 = 2.
     */
    private static int selected(Activity a) {
        return rows(a).split("\\[x\\]", -1).length - 1;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapRow(Activity a, int i) {
        list(a).getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void multiPickReturnsEverySelectedContact() {
        Activity a = open(new Intent());
        assertEquals("[ ]Dr. Ayşe Kaya|5321112233;[ ]Ali Veli|5551234567;[ ]Ali_Can|5442223344;"
                + "[ ]AliXCan|5055556677;[ ]Cem|5559876543;", rows(a));

        // OK with nothing ticked must show a toast and leave the screen open.
        click(a, R.id.btn_ok);
        assertEquals("En az bir kişi seçin.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        click(a, R.id.btn_select_all);
        assertEquals(5, selected(a));
        click(a, R.id.btn_select_none);
        assertEquals(0, selected(a));

        // Rows are tapped in the order 4, 0, 1, 1, so row 1 ends unticked. Ayşe and Cem remain,
        // and the result lists them in list order, with the first as rhad and rhtel.
        tapRow(a, 4);
        tapRow(a, 0);
        tapRow(a, 1);
        tapRow(a, 1);
        click(a, R.id.btn_ok);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent out = shadowOf(a).getResultIntent();
        assertEquals("Dr. Ayşe Kaya", out.getStringExtra("rhad"));
        assertEquals("5321112233", out.getStringExtra("rhtel"));
        // rhsec_raw joins the name|phone pairs with "[|]", and rhadet carries their count.
        assertEquals("Dr. Ayşe Kaya|5321112233[|]Cem|5559876543", out.getStringExtra("rhsec_raw"));
        assertEquals(2, out.getIntExtra("rhadet", 0));
    }

    @Test
    public void cancelReturnsCanceled() {
        Activity a = open(new Intent());
        click(a, R.id.btn_cancel);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(null, shadowOf(a).getResultIntent());
    }

    @Test
    public void singlePickKeepsOneSelection() {
        Activity a = open(new Intent().putExtra(ContactPickActivity.EXTRA_TEK_SECIM, true));
        // In single-pick mode the select-all and select-none buttons are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_select_all).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_select_none).getVisibility());

        ((CheckBox) list(a).getChildAt(1).findViewById(R.id.contact_cb)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) list(a).getChildAt(3).findViewById(R.id.contact_cb)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 was ticked first and row 3 second; in single-pick mode only the later tick,
        // AliXCan, may remain.
        assertEquals(1, selected(a));
        assertTrue(rows(a).contains("[x]AliXCan"));
        click(a, R.id.btn_ok);
        Intent out = shadowOf(a).getResultIntent();
        assertEquals("AliXCan|5055556677", out.getStringExtra("rhsec_raw"));
        assertEquals(1, out.getIntExtra("rhadet", 0));
    }

    @Test
    public void filterMatchesNameStartLiterally() {
        // The filter is a literal name prefix. As a LIKE wildcard "_" would also match AliXCan,
        // yet only Ali_Can is expected.
        Activity a = open(new Intent().putExtra(ContactPickActivity.EXTRA_BASLAYAN, "Ali_"));
        assertEquals("Ali_", ((EditText) a.findViewById(R.id.contact_filter_edit)).getText().toString());
        assertEquals("[ ]Ali_Can|5442223344;", rows(a));

        ((EditText) a.findViewById(R.id.contact_filter_edit)).setText("%");
        // "%" is also taken literally, so no name matches and the empty-list toast appears.
        click(a, R.id.contact_filter_listele);
        awaitList(a);
        assertEquals("", rows(a));
        assertEquals("Telefonu olan kişi bulunamadı.", ShadowToast.getTextOfLatestToast());
    }
}
