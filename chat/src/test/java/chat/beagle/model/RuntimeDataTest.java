/*
 * Tests the RuntimeData singleton against Robolectric's application context, covering both what it
 * holds in memory and what survives a simulated process restart. Before each test, start() empties
 * the singleton's reference fields by reflection and then runs init and loadFromCache, so any
 * state can only come from what earlier steps persisted. restart() runs finish before repeating
 * that, which stands in for the process ending and a new one beginning. The tests cover user
 * fields, contact merging and unread counts, contact list sections, group members, message kinds,
 * duplicate filtering and deletes, and recovery from malformed cache entries.
 */
package chat.beagle.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import chat.beagle.util.ACache;
import chat.beagle.util.CarrierFileHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J55-J58: RuntimeData keeps user, contacts, groups, messages and call records. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeDataTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * rd is the shared singleton, so every test works on the same object and relies on start() to
     * reset it.
     */
    private final RuntimeData rd = RuntimeData.getInstance();
    /**
     * una is the sender of every message built by message(), which is why loaded messages report
     * the name "Una".
     */
    private final User una = new User("u1", "Una");

    /** A fresh process: empty RuntimeData fields, then init and load from this test's files. */
    @Before
    public void start() throws Exception {
        // Static fields are skipped, so the singleton reference itself is left in place. Primitive
        // fields are skipped too, because setting a primitive field to null through reflection
        // throws.
        for (Field f : RuntimeData.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
            f.setAccessible(true);
            Object v = f.get(rd);
            // Collections and maps are cleared in place, so the same container objects stay
            // attached to rd. Every other reference field goes to null, as in a newly built
            // object.
            if (v instanceof Collection) ((Collection<?>) v).clear();
            else if (v instanceof Map) ((Map<?, ?>) v).clear();
            else f.set(rd, null);
        }
        // Loading runs after init; together the two calls are what the tests treat as a process
        // start.
        rd.init(ctx);
        rd.loadFromCache();
    }

    @After
    public void stop() {
        // restart() calls this same finish before start(), so only state persisted by finish or
        // earlier can reappear.
        rd.finish();
    }

    private void restart() throws Exception {
        rd.finish();
        start();
    }

    private static Contact contact(String id, String name) {
        Contact c = new Contact();
        c.setId(id);
        c.setName(name);
        return c;
    }

    private static CallRecord record(String id) {
        CallRecord r = new CallRecord();
        r.setId(id);
        return r;
    }

    /**
     * setChatAt ties the message to the chat id that loadMessage and deleteMessagesForChat select
     * on. The time is in milliseconds.
     */
    private Message message(String id, String chat, String text, long time) {
        Message m = new Message(id, una, text, new Date(time));
        m.setChatAt(chat);
        return m;
    }

    @Test
    public void restartRestoresEverythingWritten() throws Exception {
        rd.setUserId("me");
        rd.setUserAddress("addr");
        rd.setUserName("Me");
        ContactWallet bob = new ContactWallet(contact("b1", "Bob"));
        bob.addWalletAddress("SOL", "solAddr", "main", true);
        rd.mergeContact(bob);
        rd.upsertGroupMember("g1", "m1", "Ann", null);
        // The id is stored with surrounding spaces but checked after restart as "g2", so the test
        // expects it to be trimmed.
        rd.markKnownGroupChatId(" g2 ");
        rd.addCallRecord(record("r1"));
        rd.addCallRecord(record("r2"));
        rd.saveMessage(message("1", "b1", "hi", 1000));

        restart();

        assertEquals("me addr Me", rd.getUserId() + " " + rd.getUserAddress() + " " + rd.getUserName());
        assertEquals("solAddr", rd.getContactWallet("b1").getAllWalletAddresses().get(0).getAddress());
        assertEquals("Ann", rd.getGroupMember("g1", "m1").getName());
        assertTrue(rd.isLikelyGroupChatId("g2"));
        // r1 was added before r2, yet r2 reads back at index 0, so the list is newest first and
        // keeps that order across a reload.
        assertEquals("r2", rd.getCallRecordList().get(0).getId());
        assertEquals("r1", rd.getCallRecordList().get(1).getId());
        assertEquals("hi", rd.loadMessage("b1").get(0).getText());
    }

    @Test
    public void mergeContactAddsThenUpdatesInPlace() {
        rd.mergeContact(contact("a", "Al"));
        ContactWallet held = rd.getContactWallet("a");
        // The contact is merged twice: once with "Alan" and once with an empty name, both times
        // with an icon. The test expects the empty name not to overwrite "Alan" while the icon
        // still applies. It also expects the update to land on the same ContactWallet fetched
        // earlier as held.
        for (String name : new String[] {"Alan", ""}) {
            Contact c = contact("a", name);
            c.setIcon("a.png");
            rd.mergeContact(c);
        }

        assertEquals(1, rd.getContacts().size());
        assertEquals("Alan a.png", held.getName() + " " + held.getIcon());
        // A lookup with padding and different letter case still returns held, so getContactByName
        // trims its input and ignores case.
        assertSame(held, rd.getContactByName(" alan "));
    }

    @Test
    public void unreadAndMissedCountsAreKeptAndCleared() throws Exception {
        rd.mergeContact(contact("a", "Al"));
        rd.addUnreadMessage("a");
        rd.addUnreadMessage("a");
        rd.addMissedCall("a");
        // Two unread messages plus one missed call read back as 3 after restart, so both counts
        // persist and the total sums them.
        restart();
        assertEquals(3, rd.getContactWallet("a").getTotalUnreadCount());

        // clearUnreadMessages drops only the message count, taking 3 down to 1 with the missed
        // call kept. clearAllUnreadForContact clears both counts, and that 0 survives a restart.
        rd.clearUnreadMessages("a");
        assertEquals(1, rd.getContactWallet("a").getTotalUnreadCount());
        rd.addUnreadMessage("a");
        rd.clearAllUnreadForContact("a");
        restart();
        assertEquals(0, rd.getContactWallet("a").getTotalUnreadCount());
    }

    @Test
    public void contactItemsHaveOnlineThenLetterHeaders() {
        for (String name : new String[] {"bob", "123", "\u5f20\u4e09", "ann", "Amy"}) {
            rd.mergeContact(contact(name, name));
        }
        rd.addOnlineContact(rd.getContactWallet("bob"));
        rd.refreshContactItems();

        List<String> rows = new ArrayList<>();
        for (ContactItem item : rd.getContactItems()) {
            rows.add(item.isHeadSticky() ? "[" + item.getTitle() + "]" : item.getContact().getName());
        }
        // The online section comes first, and bob appears twice: once as online and again under B.
        // Digit names go to a trailing "#" section, and the escaped name sorts under Z.
        assertEquals("[[online], bob, [A], Amy, ann, [B], bob, [Z], \u5f20\u4e09, [#], 123]", rows.toString());
    }

    @Test
    public void groupMembersUpsertAndLookUp() {
        rd.upsertGroupMember("g", "m", "Ann", "a.png");
        // Upserting again with empty strings keeps "Ann" and "a.png". Member n has a null name,
        // and the later check expects its name to fall back to its id "n".
        rd.upsertGroupMember("g", "m", "", "");
        rd.upsertGroupMember("g", "n", null, null);

        RuntimeData.GroupMemberProfile ann = rd.getGroupMemberByName("g", " ann ");
        assertEquals("m a.png", ann.getId() + " " + ann.getAvatar());
        assertEquals("n", rd.getGroupMember("g", "n").getName());
        // A chat id with known members counts as a likely group, "g#1" is rejected, and an id with
        // no members has none.
        assertTrue(rd.isLikelyGroupChatId("g"));
        assertFalse(rd.isLikelyGroupChatId("g#1"));
        assertFalse(rd.hasGroupMembers("h"));
    }

    @Test
    public void savedMessagesOfEachKindLoadBack() throws Exception {
        Message image = message("2", "c", "[Image]", 2000);
        image.setImage(new Message.Image("/x/p.png"));
        Message file = message("3", "c", "[File] doc.pdf", 3000);
        file.setFileModel(new Message.FileModel("/x/doc.pdf", "doc.pdf", "1 KB"));
        // The voice duration is 62, which matches the 00:01:02 in the text: 1 minute and 2 seconds
        // is 62 seconds.
        Message voice = message("4", "c", "!!!audio!!!00:01:02", 4000);
        voice.setVoice(new Message.Voice("v.aac", 62));
        byte[] data = "note".getBytes();
        // Messages are saved with times from 1000 to 5000 and read back in that order, so indexes
        // 0 to 4 follow the array.
        for (Message m : new Message[] {message("1", "c", "hello", 1000), image, file, voice,
                message("5", "c", CarrierFileHelper.packIosFileModelMessage("notes.txt", data), 5000)}) {
            rd.saveMessage(m);
        }

        List<Message> got = rd.loadMessage("c");
        assertEquals("hello Una", got.get(0).getText() + " " + got.get(0).getUser().getName());
        assertEquals("/x/p.png", got.get(1).getImageUrl());
        assertEquals("/x/doc.pdf doc.pdf", got.get(2).getFilePath() + " " + got.get(2).getFileName());
        assertEquals("v.aac 62", got.get(3).getVoice().getUrl() + " " + got.get(3).getVoice().getDuration());
        assertEquals("[File] notes.txt", got.get(4).getText());
        // The packed iOS message loads with the text "[File] notes.txt", and its bytes are written
        // out to the file at the loaded message's path.
        assertArrayEquals(data, Files.readAllBytes(new File(got.get(4).getFilePath()).toPath()));
    }

    @Test
    public void duplicatesWithinFiveSecondsAreSkippedAndDeletesRemove() {
        // Chat c gets the same text at 10 s, 14 s and 16 s. The 14 s copy is 4 s after the kept
        // one and is skipped. The 16 s copy is 6 s after the last kept one and is saved, so the
        // window is measured from kept messages. The copy in chat d at 10 s is kept, so the check
        // is per chat.
        rd.saveMessage(message("1", "c", "hi", 10000));
        rd.saveMessage(message("2", "c", "hi", 14000));
        rd.saveMessage(message("3", "c", "hi", 16000));
        rd.saveMessage(message("4", "d", "hi", 10000));
        assertEquals(2, rd.loadMessage("c").size());

        // The first delete returns true and the second returns false, since the message is already
        // gone.
        assertTrue(rd.deleteMessageById("1"));
        assertFalse(rd.deleteMessageById("1"));
        assertEquals("3", rd.loadMessage("c").get(0).getId());
        // deleteMessagesForChat returns how many it removed: only message 3 was left in c, so 1.
        // Chat d is untouched.
        assertEquals(1, rd.deleteMessagesForChat("c"));
        assertTrue(rd.loadMessage("c").isEmpty());
        assertEquals(1, rd.loadMessage("d").size());
    }

    @Test
    public void corruptEntriesAreRemovedAndOthersStillLoad() throws Exception {
        ACache cache = ACache.get(ctx);
        // Stores JSON arrays whose elements are not the records those keys normally hold, a valid
        // group id list, and no user name.
        cache.put("contact_list", "[\"x\"]");
        cache.put("record_list", "[1]");
        cache.put("known_group_chat_ids_v1", "[\"g\"]");
        cache.remove("user_name");
        restart();

        // After restart the unreadable entries have been deleted from the cache and the group id
        // list still loads. The missing user name falls back to the device manufacturer and model.
        assertNull(cache.getAsString("contact_list"));
        assertNull(cache.getAsString("record_list"));
        assertTrue(rd.isKnownGroupChatId("g"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, rd.getUserName());
    }
}
