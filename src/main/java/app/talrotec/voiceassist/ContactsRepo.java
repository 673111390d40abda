package app.talrotec.voiceassist;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.talrotec.voiceassist.core.ContactMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads device contacts into {@link ContactMatcher.Entry} list. Read-only.
 * Permission-gated at runtime.
 */
final class ContactsRepo {
    /* loadCached(): how often we re-read. A short TTL keeps add/remove
     * live; contact commands repeated within a minute read nothing at all. */
    private static List<ContactMatcher.Entry> cache;
    private static long cacheAt;
    private static final long TTL_MS = 60_000;

    private ContactsRepo() {}

    static boolean has(Context c) {
        return c.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Contacts, cached for TTL_MS — null if permission missing. A failed (null) load is never cached. */
    static synchronized List<ContactMatcher.Entry> loadCached(Context c) {
        // Losing permission also clears the cache, so contacts read earlier are never served
        // afterwards.
        if (!has(c)) { cache = null; return null; }
        long now = System.currentTimeMillis();
        // The now >= cacheAt check rejects the cache if the wall clock moved backwards; otherwise
        // it could look fresh indefinitely.
        if (cache != null && now - cacheAt < TTL_MS && now >= cacheAt) {
            return cache;
        }
        List<ContactMatcher.Entry> fresh = load(c);
        // Only a successful read resets the timestamp. After a null load the old cache stays
        // expired, so the next call reads again.
        if (fresh != null) { cache = fresh; cacheAt = now; }
        return fresh;
    }

    /** Drops the cache so the next lookup re-reads. */
    static synchronized void invalidate() { cache = null; cacheAt = 0; }

    /** @return all phone rows as (name, rawNumber), or null if permission is missing. */
    static List<ContactMatcher.Entry> load(Context c) {
        // load() is not synchronized and bypasses the cache; callers may use it directly.
        if (!has(c)) return null;
        List<ContactMatcher.Entry> out = new ArrayList<>();
        try (Cursor cur = c.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            // A null cursor yields an empty list, not null, so the caller sees "no contacts"
            // rather than "no permission".
            if (cur == null) return out;
            while (cur.moveToNext()) {
                String name = cur.getString(0);
                String number = cur.getString(1);
                // There is one entry per phone row, so a contact with several numbers appears
                // several times under the same name.
                if (name != null && number != null) out.add(new ContactMatcher.Entry(name, number));
            }
        } catch (SecurityException e) {
            // Permission revoked mid-query reports the same null as missing permission. Other
            // exceptions propagate.
            return null;
        }
        return out;
    }

    /** @return display name for an incoming number, or the number itself if unknown. */
    static String nameFor(Context c, String number) {
        // A null number yields an empty string; without permission the raw number is returned.
        if (number == null || !has(c)) return number == null ? "" : number;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor cur = c.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && cur.getString(0) != null) return cur.getString(0);
        } catch (Exception ignored) { /* fall through to raw number */ }
        return number;
    }
}
