package app.talrotec.voiceassist.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Finds the entries whose name fits a spoken name. Names are compared after
 * {@link ArabicText#normalize}, word by word: a name that equals the spoken one wins over names
 * that only contain it, so saying the full name settles an ambiguity.
 */
public final class ContactMatcher {
    private ContactMatcher() {}

    /** A name and its number (AppOpener carries a package name in {@code number}). */
    public static final class Entry {
        public final String name;
        public final String number;

        public Entry(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    /** The entries that fit; the whole-name matches alone when there are any; empty for none. */
    public static List<Entry> match(List<Entry> entries, String spoken) {
        List<Entry> whole = new ArrayList<>();
        List<Entry> partial = new ArrayList<>();
        String s = ArabicText.normalize(spoken);
        if (s.isEmpty()) return whole;
        for (Entry e : entries) {
            String n = ArabicText.normalize(e.name);
            if (n.equals(s)) whole.add(e);
            else if ((" " + n + " ").contains(" " + s + " ")) partial.add(e);
        }
        return whole.isEmpty() ? partial : whole;
    }

    /** The distinct names of the hits, in order. */
    public static List<String> distinctNames(List<Entry> hits) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Entry e : hits) names.add(e.name);
        return new ArrayList<>(names);
    }
}
