/*
 * Lets the user pick contacts that have a phone number from the device address book and hands them
 * back to the calling activity. onCreate reads the single-select flag and the starting name prefix
 * from the launching Intent, wires the buttons and starts loadContactsAsync. That load queries the
 * contacts provider on a background thread and posts the finished list to the UI thread. For each
 * contact the best phone is picked from the Phone table, with a Data-table fallback, then
 * normalized by PhoneDigitsUtil.normalizeTenDigit; contacts whose normalized number is empty are
 * skipped. The rows list is the shared state: the adapter draws it, the checkbox, row-tap and
 * bulk-button handlers flip its selected flags, and finishWithSelection packs the selected rows
 * into result extras.
 */
package com.zalrivan.BorcAlacakTakvimi;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Android rehberinden kişi seçme (ContactsContract).
 * Çıktı: seçilen kişiler sonuç Intent'inin extra anahtarlarıyla döner.
 */
public class ContactPickActivity extends AppCompatActivity {

    /** Yalnız tek kişi seçilebilir; onaylanınca sonuç döner. */
    public static final String EXTRA_TEK_SECIM = "tek_secim";

    /** Süzgeç kutusunun başlangıç metni: rehberde bu metinle başlayan kişiler listelenir. */
    public static final String EXTRA_BASLAYAN = "baslayan";

    /**
     * Result extra holding the name of the first selected row, as stored in the row without the
     * pipe replacement applied to the raw list.
     */
    static final String EXTRA_RHAD = "rhad";

    /**
     * Result extra holding the first selected row's phone, normalized again with
     * PhoneDigitsUtil.normalizeTenDigit.
     */
    static final String EXTRA_RHTEL = "rhtel";

    /**
     * Result extra holding every selected row as "name|phone", with entries joined by "[|]".
     */
    static final String EXTRA_RHSEC_RAW = "rhsec_raw";

    /**
     * Result extra holding the number of selected rows as an int.
     */
    static final String EXTRA_RHADET = "rhadet";

    /**
     * One list entry. The constructor turns a null name or phone into an empty string, so later
     * code can call string methods on them without null checks.
     */
    private static final class ContactRow {
        final String name;

        final String phone;

        /**
         * Mutable selection flag, changed by the adapter's listeners and by the select-all and
         * select-none buttons.
         */
        boolean selected;

        ContactRow(String n, String p, boolean s) {
            name = n != null ? n : "";
            phone = p != null ? p : "";
            selected = s;
        }
    }

    /**
     * Backing data for the adapter. It is cleared and refilled only inside the UI-thread callback,
     * so the adapter and the click handlers never see a half-filled list.
     */
    private final List<ContactRow> rows = new ArrayList<>();

    private ListView listView;

    private ProgressBar loading;

    private ContactAdapter adapter;

    private EditText filterEdit;

    private boolean singleSelectMode;

    /**
     * Load generation counter. Each load captures the value after incrementing it. For example, if
     * the user taps the list button twice, loads 1 and 2 start; if load 1 finishes last, its
     * captured 1 differs from loadCount 2 and its rows are dropped.
     */
    private int loadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_pick);

        // With the extra missing, the default false gives multi-select mode.
        singleSelectMode = getIntent().getBooleanExtra(EXTRA_TEK_SECIM, false);
        setTitle(singleSelectMode ? "Rehberden tek kişi seçin" : "Rehberdeki Numara(lar)ı aktar");

        listView = findViewById(R.id.contact_list);
        loading = findViewById(R.id.contact_loading);
        Button btnSelectAll = findViewById(R.id.btn_select_all);
        Button btnSelectNone = findViewById(R.id.btn_select_none);
        // In single mode the bulk buttons are hidden, and their handlers also return early, so at
        // most one row can be selected.
        if (singleSelectMode) {
            btnSelectAll.setVisibility(View.GONE);
            btnSelectNone.setVisibility(View.GONE);
        }
        Button btnOk = findViewById(R.id.btn_ok);
        Button btnCancel = findViewById(R.id.btn_cancel);
        filterEdit = findViewById(R.id.contact_filter_edit);
        Button btnFilterList = findViewById(R.id.contact_filter_listele);

        // A missing prefix becomes an empty string, which loadContactsFromProvider treats as "no
        // filter".
        String baslayan = getIntent().getStringExtra(EXTRA_BASLAYAN);
        if (baslayan == null) {
            baslayan = "";
        }
        filterEdit.setText(baslayan);
        // Re-runs the query with whatever text is currently in the filter box.
        btnFilterList.setOnClickListener(v -> loadContactsAsync());

        adapter = new ContactAdapter();
        listView.setAdapter(adapter);

        btnSelectAll.setOnClickListener(v -> {
            if (singleSelectMode) {
                return;
            }
            for (ContactRow r : rows) {
                r.selected = true;
            }
            adapter.notifyDataSetChanged();
        });
        btnSelectNone.setOnClickListener(v -> {
            if (singleSelectMode) {
                return;
            }
            for (ContactRow r : rows) {
                r.selected = false;
            }
            adapter.notifyDataSetChanged();
        });
        btnOk.setOnClickListener(v -> finishWithSelection());
        btnCancel.setOnClickListener(v -> {
            // Cancel returns no data Intent.
            setResult(RESULT_CANCELED);
            finish();
        });

        // The first load uses the prefix placed in the filter box above.
        loadContactsAsync();
    }

    private void loadContactsAsync() {
        // The spinner stays visible and the list hidden until the newest load's callback runs.
        loading.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // The filter text is read and trimmed on the UI thread before the worker starts, so the
        // worker never touches the EditText.
        final String nameFilter =
                filterEdit != null && filterEdit.getText() != null ? filterEdit.getText().toString().trim() : "";
        final int load = ++loadCount;
        // All provider queries run on this worker thread. Only the finished list is passed to the
        // UI thread through runOnUiThread.
        new Thread(() -> {
            List<ContactRow> loaded = loadContactsFromProvider(nameFilter);
            runOnUiThread(() -> {
                // Only the newest load fills the list; an older one that finishes later is dropped.
                if (load != loadCount) {
                    return;
                }
                rows.clear();
                rows.addAll(loaded);
                adapter.notifyDataSetChanged();
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // The toast also appears when a prefix filter matched nobody.
                if (rows.isEmpty()) {
                    Toast.makeText(this, "Telefonu olan kişi bulunamadı.", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** Null güvenli sütun okuma; sütun yoksa veya değer null ise boş metin döner. */
    private static String cursorStringByColumn(Cursor c, String column) {
        if (c == null || column == null) {
            return "";
        }
        // getColumnIndex returns -1 when the column is not in the cursor, which is the case
        // handled next.
        int i = c.getColumnIndex(column);
        if (i < 0) {
            return "";
        }
        String s = c.getString(i);
        return s != null ? s : "";
    }

    /**
     * Reads an int column and returns defaultVal when the cursor or column name is null or the
     * column is absent.
     */
    private static int cursorIntByColumn(Cursor c, String column, int defaultVal) {
        if (c == null || column == null) {
            return defaultVal;
        }
        int i = c.getColumnIndex(column);
        if (i < 0) {
            return defaultVal;
        }
        return c.getInt(i);
    }

    /** Adaylardan ilk boş olmayanı kırpılmış olarak döndürür; yoksa boş metin. */
    private static String firstNonEmpty(String... candidates) {
        if (candidates == null) {
            return "";
        }
        // Example: candidates ("  ", null, " 555 ") skip the blank string and the null, then
        // return "555".
        for (String c : candidates) {
            if (c != null) {
                String t = c.trim();
                if (!t.isEmpty()) {
                    return t;
                }
            }
        }
        return "";
    }

    /**
     * Appends a trimmed name part, skipping blank parts and adding a single space only before
     * non-first parts. Example: "", " Ali", "Veli " give "Ali Veli".
     */
    private static void appendNamePart(StringBuilder sb, String part) {
        String t = part == null ? "" : part.trim();
        if (t.isEmpty()) {
            return;
        }
        if (sb.length() > 0) sb.append(' ');
        sb.append(t);
    }

    /** LIKE özel karakterlerinden kaçın (% _ \). Eşleşme yalnızca ad başında: önek+% . */
    private static String escapeLikePrefix(String p) {
        if (p == null) {
            return "";
        }
        // Backslashes are escaped first; escaping them after % and _ would double the backslashes
        // just added. Example: "a_b%" becomes "a\_b\%".
        return p.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Rehberde telefonu olan kişileri ad ve numarayla yükler.
     * Sorguda yer tutucu sütun olarak DISPLAY_NAME iki kez kullanılır.
     *
     * @param nameFilter Boşsa süzgeç yok. Dolu ise SQL LIKE ile ad başı (önek) eşleşmesi.
     */
    private List<ContactRow> loadContactsFromProvider(String nameFilter) {
        List<ContactRow> out = new ArrayList<>();
        String d = ContactsContract.Contacts.DISPLAY_NAME;
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                d,
                d
        };
        // A null selection and null args make the query return every contact.
        String selection = null;
        String[] selectionArgs = null;
        if (nameFilter != null && !nameFilter.trim().isEmpty()) {
            // Example: filter "Ali" gives the pattern "Ali%", which matches names starting with
            // Ali. ESCAPE '\' makes the escaped % and _ match literally.
            String pat = escapeLikePrefix(nameFilter.trim()) + "%";
            selection =
                    "("
                            + d
                            + " LIKE ? ESCAPE '\\'"
                            + " OR "
                            + d
                            + " LIKE ? ESCAPE '\\')";
            // One argument is needed for each of the two placeholders, and both get the same
            // pattern.
            selectionArgs = new String[] {
                    pat, pat
            };
        }
        // COLLATE LOCALIZED orders names by the device locale's rules rather than by raw byte
        // values.
        String sort = d + " COLLATE LOCALIZED ASC";
        Cursor c = getContentResolver()
                .query(
                        ContactsContract.Contacts.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sort);
        // A null cursor yields an empty list, and the UI callback then shows the not-found toast.
        if (c == null) {
            return out;
        }
        // The finally block closes the cursor even if one of the per-contact queries below throws.
        try {
            while (c.moveToNext()) {
                String contactId = cursorStringByColumn(c, ContactsContract.Contacts._ID);
                if (contactId.isEmpty()) {
                    continue;
                }
                // Each contact triggers at least one more provider query here, and possibly
                // further Data and StructuredName queries.
                String phone = getBestPhoneForContact(contactId);
                // Only the normalized number is kept for display and for the result, and a number
                // that normalizes to empty drops the contact.
                phone = PhoneDigitsUtil.normalizeTenDigit(phone);
                if (phone.isEmpty()) {
                    continue;
                }
                // Görünen ad (Contacts.DISPLAY_NAME, sütun "display_name"); boşsa ikinci sütun,
                // o da boşsa StructuredName, en son numara kullanılır.
                String name = firstNonEmpty(cursorStringByColumn(c, d), cursorStringByColumn(c, d));
                if (name.isEmpty()) {
                    name = structuredNameForContact(contactId);
                }
                if (name.isEmpty()) {
                    // As a last resort the normalized number doubles as the display name.
                    name = phone;
                }
                // Every loaded row starts unselected.
                out.add(new ContactRow(name, phone, false));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Görünen ad boş kaldığında yedek. Önce
     * {@code StructuredName.DISPLAY_NAME}. Aksi halde isim bileşenleri.
     */
    private String structuredNameForContact(String contactId) {
        if (contactId == null || contactId.isEmpty()) {
            return "";
        }
        // Limits Data rows to this contact's structured-name rows.
        String mime = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
        String[] dProj = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX
        };
        Cursor nm = getContentResolver()
                .query(
                        ContactsContract.Data.CONTENT_URI,
                        dProj,
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[] {
                                contactId, mime
                        },
                        null);
        if (nm == null) {
            return "";
        }
        try {
            // Only the first structured-name row is used.
            if (nm.moveToFirst()) {
                String display = cursorStringByColumn(
                        nm, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                if (!display.isEmpty()) {
                    return display.trim();
                }
                StringBuilder sb = new StringBuilder();
                appendNamePart(sb, cursorStringByColumn(
                        nm, ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                appendNamePart(sb, cursorStringByColumn(
                        nm, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                appendNamePart(sb, cursorStringByColumn(
                        nm, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                appendNamePart(sb, cursorStringByColumn(
                        nm, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                appendNamePart(sb, cursorStringByColumn(
                        nm, ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                // Example: prefix "Dr", given "Ali", family "Kaya" and blank middle and suffix
                // give "Dr Ali Kaya". The regex collapses any whitespace runs left inside parts.
                return sb.toString().replaceAll("\\s+", " ").trim();
            }
        } finally {
            nm.close();
        }
        return "";
    }

    /** Süper birincil, sonra birincil numara tercih edilir. Varsayılan sütun DATA1. */
    private String getBestPhoneForContact(String contactId) {
        String bestData1 = "";
        // Starting at MIN_VALUE guarantees that the first non-empty number is accepted.
        int bestRank = Integer.MIN_VALUE;
        if (contactId == null || contactId.isEmpty()) {
            return "";
        }
        String[] projCp = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.DATA1,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY
        };
        // The sort puts super-primary rows first, then primary rows, then lower _ID values.
        Cursor p = getContentResolver()
                .query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projCp,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        new String[] {
                                contactId
                        },
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
                                + " DESC, "
                                + ContactsContract.CommonDataKinds.Phone.IS_PRIMARY
                                + " DESC, "
                                + ContactsContract.CommonDataKinds.Phone._ID
                                + " ASC");
        if (p != null) {
            try {
                while (p.moveToNext()) {
                    // Prefers NUMBER, then NORMALIZED_NUMBER, then DATA1; rows where all three are
                    // blank are skipped.
                    String data1 = firstNonEmpty(
                            cursorStringByColumn(p, ContactsContract.CommonDataKinds.Phone.NUMBER),
                            cursorStringByColumn(p, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER),
                            cursorStringByColumn(p, ContactsContract.CommonDataKinds.Phone.DATA1));
                    if (data1.isEmpty()) {
                        continue;
                    }
                    int sp = cursorIntByColumn(p, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 0);
                    int pr = cursorIntByColumn(p, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 0);
                    // With 0/1 flags, super-primary plus primary ranks 11, primary alone ranks 1
                    // and neither ranks 0. The strict > keeps the earliest row among equal ranks,
                    // which by the sort is the lowest _ID.
                    int r = sp * 10 + pr;
                    if (r > bestRank) {
                        bestRank = r;
                        bestData1 = data1;
                    }
                }
            } finally {
                p.close();
            }
        }
        if (!bestData1.isEmpty()) {
            return bestData1;
        }
        // Bulunamazsa Data tablosundaki telefon satırları denenir.
        return phoneViaDataTable(contactId);
    }

    private String phoneViaDataTable(String contactId) {
        String mimePhone =
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        String[] dataProj = new String[] {
                ContactsContract.CommonDataKinds.Phone.DATA1,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        };
        // This returns the first non-empty number in super-primary, then primary order. Here DATA1
        // is tried before NORMALIZED_NUMBER.
        Cursor d = getContentResolver()
                .query(
                        ContactsContract.Data.CONTENT_URI,
                        dataProj,
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[] {
                                contactId, mimePhone
                        },
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
                                + " DESC, "
                                + ContactsContract.CommonDataKinds.Phone.IS_PRIMARY
                                + " DESC");
        if (d == null) {
            return "";
        }
        try {
            while (d.moveToNext()) {
                String n = firstNonEmpty(
                        cursorStringByColumn(d, ContactsContract.CommonDataKinds.Phone.DATA1),
                        cursorStringByColumn(d, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                if (!n.isEmpty()) {
                    return n;
                }
            }
        } finally {
            d.close();
        }
        return "";
    }

    private void finishWithSelection() {
        // Selected rows are collected in list order, which is the locale name order of the last
        // load.
        List<ContactRow> sel = new ArrayList<>();
        for (ContactRow r : rows) {
            if (r.selected) {
                sel.add(r);
            }
        }
        // With nothing selected, the activity stays open and only a toast is shown.
        if (sel.isEmpty()) {
            Toast.makeText(this, "En az bir kişi seçin.", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder secRaw = new StringBuilder();
        // Each entry is written as name, a single "|", then the phone. Pipes inside a name become
        // spaces, so each entry splits at exactly one "|". Example: selecting "Ali" and "Ayşe"
        // gives "Ali|<tel>[|]Ayşe|<tel>".
        for (int i = 0; i < sel.size(); i++) {
            ContactRow row = sel.get(i);
            if (i > 0) {
                secRaw.append("[|]");
            }
            String nm = row.name.replace("|", " ").replace("[|]", " ");
            String tel = PhoneDigitsUtil.normalizeTenDigit(row.phone);
            secRaw.append(nm).append("|").append(tel);
        }
        // In single mode the first selected row is the only one.
        ContactRow first = sel.get(0);
        Intent data = new Intent();
        data.putExtra(EXTRA_RHAD, first.name);
        data.putExtra(EXTRA_RHTEL, PhoneDigitsUtil.normalizeTenDigit(first.phone));
        data.putExtra(EXTRA_RHSEC_RAW, secRaw.toString());
        data.putExtra(EXTRA_RHADET, sel.size());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads rows directly and uses the position as the item id.
     */
    private final class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public ContactRow getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled view is reused, so every field and listener is reset below for the
            // current row.
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_contact_pick, parent, false);
            }
            ContactRow row = getItem(position);
            CheckBox cb = v.findViewById(R.id.contact_cb);
            TextView tvName = v.findViewById(R.id.contact_name);
            TextView tvPhone = v.findViewById(R.id.contact_phone);
            tvName.setText(row.name);
            tvPhone.setText(row.phone);
            // Detaching the old listener first stops setChecked from firing a listener still bound
            // to the row this recycled view showed before.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(row.selected);
            // In single mode, checking a box selects only this row and redraws the list so other
            // boxes clear; unchecking clears just this row. In multi mode the flag follows the
            // box.
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (singleSelectMode) {
                    if (isChecked) {
                        for (ContactRow r : rows) {
                            r.selected = r == row;
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        row.selected = false;
                    }
                } else {
                    row.selected = isChecked;
                }
            });
            // Tapping the row body toggles it too. In single mode the toggle is exclusive; in
            // multi mode the row is flipped and setChecked syncs the box, which re-runs the
            // listener with the same value.
            v.setOnClickListener(vv -> {
                if (singleSelectMode) {
                    boolean newSel = !row.selected;
                    for (ContactRow r : rows) {
                        r.selected = r == row && newSel;
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    row.selected = !row.selected;
                    cb.setChecked(row.selected);
                }
            });
            return v;
        }
    }
}
