package chat.beagle.model;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.Serializable;
import java.util.Objects;

/**
 * A Carrier friend. Equal by id alone, so a probe carrying only the id finds the stored contact;
 * ordered by getPyName(), which the contact list's letter headers follow.
 */
public class Contact implements Serializable, Comparable<Contact> {

    private String id;
    private String address;
    private String name;
    private String icon;
    /**
     * Both counters are plain ints with no synchronization.
     */
    private int unreadCount;
    private int missedCallCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    public void setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
    }

    public void incrementUnreadCount() {
        unreadCount++;
    }

    public void clearUnreadCount() {
        unreadCount = 0;
    }

    public void incrementMissedCallCount() {
        missedCallCount++;
    }

    public void clearMissedCallCount() {
        missedCallCount = 0;
    }

    /** Unread messages plus missed calls: the list badge. */
    public int getTotalUnreadCount() {
        return unreadCount + missedCallCount;
    }

    /**
     * The name spelled in pinyin letters (Chinese characters spelled out, tones dropped), or null
     * when it doesn't start with a letter a-z.
     */
    public String getPyName() {
        // Null or blank names give null, so they sort last.
        if (name == null || name.trim().isEmpty()) return null;
        StringBuilder py = new StringBuilder();
        for (char c : name.trim().toCharArray()) {
            // pinyin4j returns null for characters it does not know as Chinese. Those characters
            // are kept as they are.
            String[] spellings = PinyinHelper.toHanyuPinyinStringArray(c);
            // Only the first reading of a character with several readings is used, and all digits
            // are stripped from it, so "zhong1" becomes "zhong".
            py.append(spellings != null && spellings.length > 0 ? spellings[0].replaceAll("[0-9]", "") : String.valueOf(c));
        }
        // Only the first converted character decides. A name that starts with a digit or a symbol
        // gives null even if later characters are letters.
        char first = Character.toLowerCase(py.charAt(0));
        return first >= 'a' && first <= 'z' ? py.toString() : null;
    }

    /** Case-insensitive by pyName; contacts without one come last. */
    @Override
    public int compareTo(Contact other) {
        String a = getPyName();
        String b = other.getPyName();
        // Pinyin is recomputed on every comparison, so sorting repeats the conversion for each
        // compare.
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        return a.compareToIgnoreCase(b);
    }

    @Override
    public boolean equals(Object o) {
        // Only id counts: two contacts with null ids are equal, and a ContactWallet equals a plain
        // Contact with the same id. This is not consistent with compareTo, so sorted and hashed
        // collections can disagree on duplicates.
        return o instanceof Contact && Objects.equals(id, ((Contact) o).id);
    }

    @Override
    public int hashCode() {
        // Must stay based on id alone to match equals.
        return Objects.hashCode(id);
    }
}
