/*
 * Holds app-wide state in one enum instance: the signed-in user's identity, contacts with their
 * online status and display rows, group-member profiles and known group IDs, call-signalling
 * scratch values, call records, and the Realm message store. init or initACache must run first,
 * because the cache-backed setters, loaders and savers use aCache, and the message methods use
 * realmConfig and myRealm, which only init creates. loadFromCache then fills the in-memory
 * collections from the key-value cache. Mutating contact, group and call-record methods write the
 * whole collection back as JSON under the same keys the loaders read. Chat messages are saved to
 * and read from Realm, where loadMessage also turns legacy iOS file-model JSON into files on disk
 * with placeholder text.
 */
package chat.beagle.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.fragment.app.Fragment;

import chat.beagle.realm.BeagleMigration;
import chat.beagle.realm.BeagleModule;
import chat.beagle.util.ACache;
import chat.beagle.util.CarrierFileHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runtime data singleton for managing application state and cached data
 */
public enum RuntimeData {
    /**
     * The single enum constant is the one shared instance that getInstance returns; every field
     * below is therefore process-wide state.
     */
    INSTANCE;

    private static final String TAG = "runtime_data";

    public static final String DEFAULT_FRIEND_NAME = "";

    /**
     * Each loader reads and each saver writes under exactly one of these keys, so changing a
     * string leaves data already stored under the old key unread.
     */
    private static final String CONTACT_LIST = "contact_list";
    private static final String MESSAGE_LIST = "message_list";
    private static final String RECORD_LIST = "record_list";
    private static final String USER_ID = "user_id";
    private static final String USER_ADDRESS = "user_address";
    private static final String USER_NAME = "user_name";
    private static final String GROUP_MEMBER_LIST = "group_member_list_v1";
    private static final String KNOWN_GROUP_CHAT_IDS = "known_group_chat_ids_v1";

    public static RuntimeData getInstance() {
        return INSTANCE;
    }

    // User identification
    private String userId;
    private String userAddress;
    private String userName;

    // Runtime flags
    private boolean carrierReady;

    // Contact management
    private List<ContactWallet> contacts = new ArrayList<>();


    // Data storage
    private ACache aCache;
    /**
     * Set by init as passed, or by initACache as the application context; loadMessage uses it to
     * format file sizes and persistLegacyIosFilePayload needs it to find the download directory,
     * returning null while it is unset.
     */
    private Context context;

    // realm database
    private Realm myRealm;
    /**
     * Built only in init; the delete, save and duplicate-check methods open a fresh Realm from it
     * for each call, while loadMessage queries the long-lived myRealm opened in init.
     */
    private RealmConfiguration realmConfig;

    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Title of the header row that refreshContactItems puts ahead of the online section.
     */
    public static final String ONLINE_CONTACT_TITLE = "online";


    /**
     * Transport used by the current call; kept in currentCallType, which clearCacheCallData resets
     * to null.
     */
    public enum CallType {
        SOCKET_IO,
        CARRIER_PROTOCOL,
        WEBRTC_NATIVE
    }

    private CallType currentCallType;

    /**
     * Call scratch values with no persistence; clearCacheCallData nulls the destination, call id,
     * incoming call and answer, but it leaves cacheInviteBundle as it is.
     */
    private String cacheCallingDestination;
    private String currentCallId;
    private String cacheIncomingCall;
    private String cacheAnswer;
    private Bundle cacheInviteBundle;

    // received call ids
    private List<String> handledCallIds = new ArrayList<>();

    /**
     * Memory-only message buffer, filled by addCacheMessage, returned by both getCacheMessages and
     * getMessageList, and emptied by clearCacheCallData.
     */
    private List<UserMessage> cacheMessages =  new ArrayList<>();

    /**
     * Newest first, because addCallRecord inserts at index 0; persisted as a JSON array under
     * RECORD_LIST.
     */
    private List<CallRecord> callRecordList = new ArrayList<>();

    /**
     * Zero means no timestamp has been set, and isCallDataExpired treats that as expired.
     */
    private long callDataTimestamp = 0;

    // Group member info cache: groupId -> member profiles
    private Map<String, List<GroupMemberProfile>> groupMembers = new HashMap<>();

    // Group IDs observed from incoming payloads.
    private Set<String> knownGroupChatIds = new HashSet<>();

    /**
     * Memory-only flag; nothing here persists it, so it starts as false in each new process.
     */
    private boolean isVideoCallEnabled = false;  // Default to false

    /**
     * Plain holder for one group member; toJson(GroupMemberProfile) writes it, toGroupMember
     * rebuilds it, and updatedAt is the wall-clock millisecond stamp of the last
     * upsertGroupMember.
     */
    public static class GroupMemberProfile {
        private String id;
        private String name;
        private String avatar;
        private long updatedAt;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(long updatedAt) {
            this.updatedAt = updatedAt;
        }
    }

    /**
     * Full start-up: stores the context, opens the cache and configures Realm, then opens myRealm,
     * which stays open until finish. Realm compares schemaVersion with the one stored in the file
     * and runs BeagleMigration when upgrading, so model changes in BeagleModule need a new version
     * and a matching migration step.
     */
    public void init(Context context) {
        this.context = context;
        aCache = ACache.get(context);

        // Realm.init has to run before the configuration is built or any instance is opened.
        Realm.init(context);
        realmConfig = new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .name("beagle1.realm")
                .schemaVersion(2)
                .modules(new BeagleModule())
                .migration(new BeagleMigration())
                .build();

        // Registering the default configuration lets code that asks Realm for its default instance
        // reach the same file as this class.
        Realm.setDefaultConfiguration(realmConfig);
        // Realm instances are bound to the thread that opens them, so loadMessage, which uses this
        // instance, has to run on the thread that called init.
        myRealm = Realm.getInstance(realmConfig);
    }

    /**
     * Closes only the long-lived myRealm; the per-call instances belong to the methods that open
     * them.
     */
    public void finish() {
        if (myRealm != null) {
            myRealm.close();
        }
    }



    /**
     * Restores user fields, then reloads contacts, group members, known group IDs and call records
     * in that order. Returns with a warning if neither init nor initACache has set aCache. When no
     * name is cached, the device manufacturer and model joined by a space become the name and are
     * written back to the cache through setUserName.
     */
    public void loadFromCache() {
        if(aCache == null) {
            Log.w(TAG, "loadFromCache: not init");
            return;
        }

        //read user info
        userId = aCache.getAsString(USER_ID);
        userAddress = aCache.getAsString(USER_ADDRESS);
        userName = aCache.getAsString(USER_NAME);

        if(TextUtils.isEmpty(userName)) {
            setUserName(Build.MANUFACTURER + " " + Build.MODEL);
        }

        //read friend list
        loadContacts();
        // read group member info
        loadGroupMembers();
        // read known group chat IDs
        loadKnownGroupChatIds();
        //read call records
        loadCallRecordList();
    }

    // User data methods
    public String getUserId() {
        return userId;
    }

    /**
     * The user setters write through to aCache, so they need init or initACache first; with aCache
     * still null they throw.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        aCache.put(USER_ID, userId);
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
        aCache.put(USER_ADDRESS, userAddress);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        aCache.put(USER_NAME, userName);
    }

    public boolean isCarrierReady() {
        return carrierReady;
    }

    /**
     * Kept in memory only, unlike the user fields.
     */
    public void setCarrierReady(boolean carrierReady) {
        this.carrierReady = carrierReady;
    }

    // Contact management methods
    public List<ContactWallet> getContacts() {
        // Returns the live list rather than a copy; changes made through it reach the cache only
        // on the next save triggered by another method.
        return contacts;
    }

    /**
     * Holds the same ContactWallet objects as contacts, because addOnlineContact stores the
     * instance found there; memory only.
     */
    private List<ContactWallet> onlineContacts = new ArrayList<>();
    /**
     * Rebuilt from scratch by refreshContactItems and handed out live by getContactItems.
     */
    private List<ContactItem> contactItems = new ArrayList<>();

    public List<ContactWallet> getOnlineContacts() {
        return onlineContacts;
    }

    public List<ContactItem> getContactItems() {
        return contactItems;
    }

    /**
     * Builds a probe carrying only the id and relies on ContactWallet's equality to find the
     * stored entry with contains and indexOf. Returns null for an empty id, no match or any
     * exception.
     */
    public String getContactName(String contactId) {
        String name = null;
        try {
            if (TextUtils.isEmpty(contactId)) return null;

            ContactWallet contact = new ContactWallet();
            contact.setId(contactId);
            if (contacts.contains(contact)) {
                contact = contacts.get(contacts.indexOf(contact));
                name = contact.getName();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "getContactName: ", ex);
        }

        return name;
    }

    /**
     * Same id probe as getContactName, but returns the stored instance itself, so edits to it
     * change the cached list without saving it.
     */
    public ContactWallet getContactWallet(String contactId) {
        ContactWallet result = null;
        try {
            if (TextUtils.isEmpty(contactId)) return null;

            ContactWallet contact = new ContactWallet();
            contact.setId(contactId);
            if (contacts.contains(contact)) {
                result = contacts.get(contacts.indexOf(contact));
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "getContactWallet: ", ex);
        }

        return result;
    }

    /**
     * Trims both sides and compares ignoring case, returning the first match in list order, e.g. "
     * alice " finds a stored "Alice"; contacts without a name are skipped.
     */
    public ContactWallet getContactByName(String name) {
        try {
            if (TextUtils.isEmpty(name)) return null;

            String target = name.trim();
            for (ContactWallet contact : contacts) {
                if (contact == null || TextUtils.isEmpty(contact.getName())) {
                    continue;
                }
                if (target.equalsIgnoreCase(contact.getName().trim())) {
                    return contact;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getContactByName: ", ex);
        }
        return null;
    }

    /**
     * Creates the group list and the member entry when missing, then updates the fields.
     * Synchronized like the other group methods, so they all share the monitor of the single
     * instance. Each successful call stamps updatedAt and rewrites the whole group map to the
     * cache.
     */
    public synchronized void upsertGroupMember(String groupId, String memberId, String memberName, String memberAvatar) {
        try {
            if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(memberId)) {
                return;
            }

            List<GroupMemberProfile> profiles = groupMembers.get(groupId);
            if (profiles == null) {
                profiles = new ArrayList<>();
                groupMembers.put(groupId, profiles);
            }

            GroupMemberProfile target = null;
            for (GroupMemberProfile profile : profiles) {
                if (profile != null && memberId.equals(profile.getId())) {
                    target = profile;
                    break;
                }
            }

            if (target == null) {
                target = new GroupMemberProfile();
                target.setId(memberId);
                profiles.add(target);
            }

            // A non-empty name overwrites; an empty one keeps the stored name, or uses the id for
            // a member without one. E.g. ("g1","u1","",null) on a new member gives name "u1", and
            // a later ("g1","u1","Bob",null) gives "Bob".
            if (!TextUtils.isEmpty(memberName)) {
                target.setName(memberName);
            } else if (TextUtils.isEmpty(target.getName())) {
                target.setName(memberId);
            }

            // An empty avatar leaves the stored one in place, so this method cannot clear an
            // avatar.
            if (!TextUtils.isEmpty(memberAvatar)) {
                target.setAvatar(memberAvatar);
            }
            target.setUpdatedAt(System.currentTimeMillis());
            saveGroupMembersToCache();
        } catch (Exception ex) {
            Log.e(TAG, "upsertGroupMember error", ex);
        }
    }

    /**
     * Exact, case-sensitive id match within the group; the first match wins, and null is returned
     * for empty input, an unknown group or no match.
     */
    public synchronized GroupMemberProfile getGroupMember(String groupId, String memberId) {
        try {
            if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(memberId)) {
                return null;
            }

            List<GroupMemberProfile> profiles = groupMembers.get(groupId);
            if (profiles == null || profiles.isEmpty()) {
                return null;
            }

            for (GroupMemberProfile profile : profiles) {
                if (profile != null && memberId.equals(profile.getId())) {
                    return profile;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getGroupMember error", ex);
        }
        return null;
    }

    /**
     * Trims and ignores case on the member name, as getContactByName does, but the group id has to
     * match the map key exactly.
     */
    public synchronized GroupMemberProfile getGroupMemberByName(String groupId, String memberName) {
        try {
            if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(memberName)) {
                return null;
            }

            List<GroupMemberProfile> profiles = groupMembers.get(groupId);
            if (profiles == null || profiles.isEmpty()) {
                return null;
            }

            String normalizedName = memberName.trim();
            for (GroupMemberProfile profile : profiles) {
                if (profile == null || TextUtils.isEmpty(profile.getName())) {
                    continue;
                }
                if (normalizedName.equalsIgnoreCase(profile.getName().trim())) {
                    return profile;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getGroupMemberByName error", ex);
        }
        return null;
    }

    /**
     * True only when the group has at least one profile; the id is used as given, with no
     * trimming.
     */
    public synchronized boolean hasGroupMembers(String groupId) {
        try {
            if (TextUtils.isEmpty(groupId)) {
                return false;
            }
            List<GroupMemberProfile> profiles = groupMembers.get(groupId);
            return profiles != null && !profiles.isEmpty();
        } catch (Exception ex) {
            Log.e(TAG, "hasGroupMembers error", ex);
            return false;
        }
    }

    /**
     * Trims the id and writes the set to the cache only when Set.add reports a new entry, so
     * repeated marks cost no write.
     */
    public synchronized void markKnownGroupChatId(String groupId) {
        try {
            String normalizedId = normalizeChatId(groupId);
            if (TextUtils.isEmpty(normalizedId)) {
                return;
            }
            if (knownGroupChatIds.add(normalizedId)) {
                saveKnownGroupChatIdsToCache();
            }
        } catch (Exception ex) {
            Log.e(TAG, "markKnownGroupChatId error", ex);
        }
    }

    /**
     * Tries a hash lookup first, then a linear scan ignoring case, so "ABC" matches a stored
     * "abc"; stored IDs are trimmed but keep their case.
     */
    public synchronized boolean isKnownGroupChatId(String chatId) {
        String normalizedId = normalizeChatId(chatId);
        if (TextUtils.isEmpty(normalizedId)) {
            return false;
        }
        if (knownGroupChatIds.contains(normalizedId)) {
            return true;
        }
        for (String knownGroupId : knownGroupChatIds) {
            if (!TextUtils.isEmpty(knownGroupId) && normalizedId.equalsIgnoreCase(knownGroupId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects ids containing '#', then accepts those marked known or with cached members. The
     * nested calls take the monitor this method already holds, which Java allows because monitors
     * are reentrant.
     */
    public synchronized boolean isLikelyGroupChatId(String chatId) {
        String normalizedId = normalizeChatId(chatId);
        if (TextUtils.isEmpty(normalizedId)) {
            return false;
        }
        // IDs containing '#' are not treated as group IDs.
        if (normalizedId.contains("#")) {
            return false;
        }
        return isKnownGroupChatId(normalizedId) || hasGroupMembers(normalizedId);
    }

    /**
     * Null for null or empty input, otherwise the trimmed text; " g1 " gives "g1", and "   " gives
     * "", which callers reject through TextUtils.isEmpty.
     */
    private String normalizeChatId(String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return null;
        }
        return chatId.trim();
    }

    /**
     * Clears the map before reading, so a missing cache entry leaves it empty. Each JSON key is a
     * group id mapped to an array of members; entries without an id are dropped, and groups left
     * with no members are omitted. On a parse error the stored entry is removed so the next load
     * starts fresh, while the map keeps whatever was read before the error.
     */
    private void loadGroupMembers() {
        try {
            if (aCache == null) {
                return;
            }
            JSONObject cached = aCache.getAsJSONObject(GROUP_MEMBER_LIST);
            groupMembers.clear();
            if (cached == null) {
                return;
            }
            Iterator<String> keys = cached.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray memberArray = cached.optJSONArray(key);
                if (memberArray == null) {
                    continue;
                }
                List<GroupMemberProfile> memberList = new ArrayList<>();
                for (int i = 0; i < memberArray.length(); i++) {
                    GroupMemberProfile profile = toGroupMember(memberArray.optJSONObject(i));
                    if (profile != null && !TextUtils.isEmpty(profile.getId())) {
                        memberList.add(profile);
                    }
                }
                if (!memberList.isEmpty()) {
                    groupMembers.put(key, memberList);
                }
            }
            Log.d(TAG, "\uD83D\uDCBE Loaded group-member cache for " + groupMembers.size() + " groups");
        } catch (Exception ex) {
            Log.e(TAG, "loadGroupMembers error", ex);
            if (aCache != null) {
                aCache.remove(GROUP_MEMBER_LIST);
            }
        }
    }

    /**
     * Writes the whole map as one object of the form {groupId: [member, ...]}; toJson drops null
     * or id-less profiles, and a group written as an empty array is skipped again on the next
     * load.
     */
    private void saveGroupMembersToCache() {
        try {
            if (aCache == null) {
                return;
            }
            JSONObject root = new JSONObject();
            for (Map.Entry<String, List<GroupMemberProfile>> entry : groupMembers.entrySet()) {
                JSONArray memberArray = new JSONArray();
                List<GroupMemberProfile> profiles = entry.getValue();
                if (profiles == null) {
                    continue;
                }
                for (GroupMemberProfile profile : profiles) {
                    JSONObject item = toJson(profile);
                    if (item != null) {
                        memberArray.put(item);
                    }
                }
                root.put(entry.getKey(), memberArray);
            }
            aCache.put(GROUP_MEMBER_LIST, root);
        } catch (Exception ex) {
            Log.e(TAG, "saveGroupMembersToCache error", ex);
        }
    }

    /**
     * Clears the set first, even when aCache is null; array slots holding no value yield null and
     * are skipped after normalizeChatId.
     */
    private void loadKnownGroupChatIds() {
        try {
            knownGroupChatIds.clear();
            if (aCache == null) {
                return;
            }
            JSONArray cached = aCache.getAsJSONArray(KNOWN_GROUP_CHAT_IDS);
            if (cached == null) {
                return;
            }
            for (int i = 0; i < cached.length(); i++) {
                String groupId = normalizeChatId(cached.optString(i, null));
                if (!TextUtils.isEmpty(groupId)) {
                    knownGroupChatIds.add(groupId);
                }
            }
            Log.d(TAG, "\uD83D\uDCBE Loaded known group IDs: " + knownGroupChatIds.size());
        } catch (Exception ex) {
            Log.e(TAG, "loadKnownGroupChatIds error", ex);
            if (aCache != null) {
                aCache.remove(KNOWN_GROUP_CHAT_IDS);
            }
        }
    }

    /**
     * Writes the whole set as one JSON array in HashSet iteration order, so the stored order
     * carries no meaning.
     */
    private void saveKnownGroupChatIdsToCache() {
        try {
            if (aCache == null) {
                return;
            }
            JSONArray array = new JSONArray();
            for (String groupId : knownGroupChatIds) {
                if (!TextUtils.isEmpty(groupId)) {
                    array.put(groupId);
                }
            }
            aCache.put(KNOWN_GROUP_CHAT_IDS, array);
        } catch (Exception ex) {
            Log.e(TAG, "saveKnownGroupChatIdsToCache error", ex);
        }
    }

    /**
     * Replaces contacts only when the cache holds a non-empty array; an absent or empty entry
     * leaves the in-memory list as it is. Entries that toContactWallet cannot parse are skipped,
     * but a slot that is not a JSON object throws, which ends the loop with the list partly filled
     * and removes the cached key.
     */
    public void loadContacts()  {
        try {
            if (aCache == null) {
                Log.e(TAG, "loadContacts: aCache is null");
                return;
            }
            
            JSONArray array = aCache.getAsJSONArray(CONTACT_LIST);
            Log.d(TAG, "loadContacts: \n" + array);
            
            if (array != null && array.length() > 0) {
                contacts.clear();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    ContactWallet contact = toContactWallet(item);
                    if (contact != null) {
                        contacts.add(contact);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "loadContacts: error", ex);
            // Clear corrupted cache to prevent repeated crashes
            if (aCache != null) {
                aCache.remove(CONTACT_LIST);
            }
        }
    }

    /**
     * Wraps a plain Contact in a new ContactWallet, appends unknown contacts and updates known
     * ones field by field in place, so references held elsewhere, such as in onlineContacts, see
     * the changes. The list is saved only when a field changed or new wallet data arrived.
     */
    public void mergeContact(Contact contact) {
        Log.d(TAG, "mergeContact: " + contact);
        boolean update = false;
        
        ContactWallet contactWallet;
        if (contact instanceof ContactWallet) {
            contactWallet = (ContactWallet) contact;
        } else {
            contactWallet = new ContactWallet(contact);
        }

        if (!contacts.contains(contactWallet)) {
            update = true;
            contacts.add(contactWallet);
        }
        else {
            int index = contacts.indexOf(contactWallet);
            ContactWallet old = contacts.get(index);
            
            // DEBUG: Log detailed merge information
            Log.d(TAG, "🔄 MERGE DEBUG - Existing contact found:");
            Log.d(TAG, "    OLD - ID: " + old.getId());
            Log.d(TAG, "    OLD - Address: " + old.getAddress());
            Log.d(TAG, "    OLD - Name: " + old.getName());
            Log.d(TAG, "    OLD - Wallet count: " + old.getAllWalletAddresses().size());
            for (int i = 0; i < old.getAllWalletAddresses().size(); i++) {
                ContactWallet.WalletAddress oldWallet = old.getAllWalletAddresses().get(i);
                Log.d(TAG, "    OLD - Wallet[" + i + "]: " + oldWallet.getNetwork() + " -> " + oldWallet.getAddress());
            }
            
            Log.d(TAG, "🆕 MERGE DEBUG - New contact data:");
            Log.d(TAG, "    NEW - ID: " + contactWallet.getId());
            Log.d(TAG, "    NEW - Address: " + contactWallet.getAddress());
            Log.d(TAG, "    NEW - Name: " + contactWallet.getName());
            Log.d(TAG, "    NEW - Wallet count: " + contactWallet.getAllWalletAddresses().size());
            for (int i = 0; i < contactWallet.getAllWalletAddresses().size(); i++) {
                ContactWallet.WalletAddress newWallet = contactWallet.getAllWalletAddresses().get(i);
                Log.d(TAG, "    NEW - Wallet[" + i + "]: " + newWallet.getNetwork() + " -> " + newWallet.getAddress());
            }
            
            // Name rule: only a non-empty name that differs replaces the stored one, so an
            // incoming empty name never erases a name.
            if (!TextUtils.isEmpty(contactWallet.getName()) && !"".equals(contactWallet.getName()) && !contactWallet.getName().equals(old.getName())) {
                update = true;
                old.setName(contactWallet.getName());
            }

            // Also update avatar/icon if changed
            if (contactWallet.getIcon() != null && !contactWallet.getIcon().equals(old.getIcon())) {
                update = true;
                old.setIcon(contactWallet.getIcon());
                Log.d(TAG, "🎭 mergeContact: Updated avatar for " + contactWallet.getId() + " to " + contactWallet.getIcon());
            } else if (contactWallet.getIcon() == null && old.getIcon() != null) {
                // Clear avatar if the new data has none
                update = true;
                old.setIcon(null);
                Log.d(TAG, "❌ mergeContact: Cleared avatar for " + contactWallet.getId());
            }
            
            // Update wallet addresses if new data has them
            if (contactWallet.getAllWalletAddresses() != null && !contactWallet.getAllWalletAddresses().isEmpty()) {
                update = true;
                Log.d(TAG, "🔄 MERGE DEBUG - Clearing old wallet addresses and adding new ones");
                // Clear existing wallet addresses and add new ones; read first, as old may be contactWallet itself
                List<ContactWallet.WalletAddress> wallets = new ArrayList<>(contactWallet.getAllWalletAddresses());
                old.getAllWalletAddresses().clear();
                for (ContactWallet.WalletAddress wallet : wallets) {
                    old.addWalletAddress(wallet.getNetwork(), wallet.getAddress(), wallet.getLabel(), wallet.isPreferred());
                    Log.d(TAG, "✅ MERGE DEBUG - Added wallet: " + wallet.getNetwork() + " -> " + wallet.getAddress());
                }
                Log.d(TAG, "💰 mergeContact: Updated wallet addresses for " + contactWallet.getId());
            }
        }

        // One full rewrite of the contact list per merge that changed something.
        if(update) {
            Log.d(TAG, "mergeContact: " + contacts.size());
            saveContactsToCache();
        }

    }

    /**
     * Matching follows ContactWallet equality through contains; the contact must be non-null
     * because its id is read for the log line.
     */
    public boolean isContactOnline(ContactWallet contact) {
        Log.d(TAG, "isContactOnline: Forcing contact " + contact.getId() + " to be online for testing");
        return onlineContacts!= null && !onlineContacts.isEmpty() && onlineContacts.contains(contact);
    }

    /**
     * Looks up the stored instance so that onlineContacts shares objects with contacts. A contact
     * missing from the list makes indexOf return -1, get throw, and the catch log it, so it is not
     * added; the contains check keeps out duplicates.
     */
    public void addOnlineContact(ContactWallet contact) {
        try {
            ContactWallet held = contacts.get(contacts.indexOf(contact));
            if (!onlineContacts.contains(held)) {
                onlineContacts.add(held);
            }
            Log.d(TAG, "addOnlineContact: " + contact);
        }
        catch (Exception ex) {
            Log.e(TAG, "addOnlineContact: ", ex);
        }
    }

    /**
     * Removes the first entry whose id equals this one through the iterator, which avoids a
     * ConcurrentModificationException, and then stops.
     */
    public void removeOnlineContact(String id) {
        if (onlineContacts.isEmpty() || TextUtils.isEmpty(id)) {
            return;
        }

        Log.d(TAG, "removeOnlineContact: " + id);

        for (Iterator<ContactWallet> it = onlineContacts.iterator(); it.hasNext(); ) {
            ContactWallet contact = it.next();
            if (id.equals(contact.getId())) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Rebuilds the display rows: the online header and the sorted online contacts, then all
     * contacts sorted by Contact.compareTo, with a letter header each time the first letter of
     * pyName changes. Online contacts therefore appear twice, once in each section. E.g. pyNames
     * "amy", "anna", "bob" in that order give A, amy, anna, B, bob.
     */
    public void refreshContactItems() {
        //Clear
        contactItems.clear();

        //load online contacts
        if(!onlineContacts.isEmpty()) {
            contactItems.add(new ContactItem(ONLINE_CONTACT_TITLE));
            // Both sorts reorder the stored lists in place, so the order seen through getContacts
            // changes as well.
            onlineContacts.sort(Contact::compareTo);
            contactItems.addAll(onlineContacts.stream().map(c -> new ContactItem(c)).collect(Collectors.toList()));
        }

        //load friends
        contacts.sort(Contact::compareTo);
        // A mutable holder is needed because the lambda can only capture effectively final locals;
        // its title tracks the last letter emitted and starts empty, so the first contact emits a
        // header.
        ContactItem currentHeader = new ContactItem("");
        contacts.stream().forEach(c -> {
            Log.d(TAG, "refreshContactItems: " + c);
            String pyName = c.getPyName();
            // The first letter is upper-cased, and a null or empty pyName falls under "#".
            String firstLetter = (pyName != null && !pyName.isEmpty())
                    ? pyName.toUpperCase().substring(0, 1)
                    : "#";
            
            if(currentHeader.getTitle() == null || "".equals(currentHeader.getTitle().trim()) || !currentHeader.getTitle().equals(firstLetter)) {
                currentHeader.setTitle(firstLetter);
                contactItems.add(new ContactItem(firstLetter));
            }
            contactItems.add(new ContactItem(c));
        });
    }

    public String getCacheCallingDestination() {
        return cacheCallingDestination;
    }

    public void setCacheCallingDestination(String cacheCallingDestination) {
        this.cacheCallingDestination = cacheCallingDestination;
    }

    public String getCurrentCallId() {
        return currentCallId;
    }

    public void setCurrentCallId(String currentCallId) {
        this.currentCallId = currentCallId;
    }

    public CallType getCurrentCallType() {
        return currentCallType;
    }

    public void setCurrentCallType(CallType callType) {
        Log.d(TAG, "Setting call type: " + callType);
        this.currentCallType = callType;
    }

    /**
     * Drops null messages and those without a user id or text; duplicates are not filtered.
     */
    public void addCacheMessage(UserMessage message) {
        if(message == null || TextUtils.isEmpty(message.getUserId()) || TextUtils.isEmpty(message.getMessage())) {
            Log.d(TAG, "addCacheMessage: message or userId or message is null.");
            return;
        }

        cacheMessages.add(message);
    }

    public List<UserMessage> getCacheMessages() {
        return cacheMessages;
    }

    public String getCacheIncomingCall() {
        return cacheIncomingCall;
    }

    public void setCacheIncomingCall(String cacheIncomingCall) {
        this.cacheIncomingCall = cacheIncomingCall;
    }

    public String getCacheAnswer() {
        return cacheAnswer;
    }

    public void setCacheAnswer(String cacheAnswer) {
        this.cacheAnswer = cacheAnswer;
    }

    public Bundle getCacheInviteBundle() {
        return cacheInviteBundle;
    }

    public void setCacheInviteBundle(Bundle cacheInviteBundle) {
        this.cacheInviteBundle = cacheInviteBundle;
    }

    /**
     * Resets the call scratch state and the timestamp; cacheInviteBundle, handledCallIds and the
     * video flag keep their values.
     */
    public void clearCacheCallData() {
        cacheCallingDestination = null;
        cacheMessages.clear();
        currentCallId = null;
        cacheIncomingCall = null;
        cacheAnswer = null;
        currentCallType = null;
        callDataTimestamp = 0;
    }


    public void setCallDataTimestamp(long timestamp) {
        this.callDataTimestamp = timestamp;
    }

    public long getCallDataTimestamp() {
        return callDataTimestamp;
    }

    /**
     * Integer division truncates elapsed time to whole seconds and the comparison is strict. With
     * a timeout of 30, 30999 ms elapsed gives 30 > 30, so not expired, and 31000 ms gives 31, so
     * expired; an unset timestamp counts as expired.
     */
    public boolean isCallDataExpired(long timeoutSeconds) {
        if (callDataTimestamp == 0) return true;
        long currentTime = System.currentTimeMillis();
        return (currentTime - callDataTimestamp) / 1000 > timeoutSeconds;
    }

    /**
     * Ids are only ever added in this class, duplicates are kept, and lookups scan the list
     * linearly.
     */
    public void addHandleCallId(String callId) {
        if (TextUtils.isEmpty(callId)) return;

        handledCallIds.add(callId);
    }

    public boolean isCallIdHandled(String callId) {
        if (TextUtils.isEmpty(callId)) return false;
        return handledCallIds.contains(callId);
    }

    /**
     * Queries myRealm for the chat and maps each MessageBean to a detached Message with a copied
     * User, so the results hold no managed Realm objects. Each message then goes through legacy
     * iOS conversion, attachment classification and voice detection. Rows come back in Realm
     * result order with no sort; the result is an empty list when the chat has no rows and null on
     * any exception.
     */
    public ArrayList<Message> loadMessage(String chatAt) {

        try {
            List<MessageBean> messages = myRealm.where(MessageBean.class).equalTo("chatAt", chatAt).findAll();
            ArrayList<Message> result = new ArrayList<>();

            for (int i = 0 ; i < messages.size(); i ++) {
                MessageBean mb = messages.get(i);
                User user = mb.getUser();
                String uid = user != null ? user.getId() : "";
                Log.d(TAG, chatAt + " message ==>[" + (user != null ? user.getName() : "") + "|" + uid + "] " + mb.getText());

                // A missing user becomes an empty-id online User so the Message constructor has
                // one.
                if (null == user) user = new User("", "", null, true);
                else user = new User(user.getId(), user.getName(), user.getAvatar(), user.isOnline());

                Message message = new Message(mb.getId(), user, mb.getText(), mb.getCreatedAt());
                message.setChatAt(mb.getChatAt());

                String text = mb.getText();
                String imageUrl = mb.getImageUrl();
                String legacyFilename = null;

                // Compatibility fallback:
                // legacy iOS FileModel JSON with byte[] payload.
                // If we detect such a payload, convert it to a local file path message.
                if (imageUrl == null && isLikelyIosFileModelPayload(text)) {
                    try {
                        CarrierFileHelper.FileObject legacyFile = CarrierFileHelper.unpackIosFileModelMessage(text);
                        if (legacyFile != null && legacyFile.data != null && legacyFile.data.length > 0) {
                            // Without a filename a timestamped "attachment_<millis>.bin" name is
                            // used for both the file and the placeholder.
                            legacyFilename = TextUtils.isEmpty(legacyFile.filename)
                                    ? ("attachment_" + System.currentTimeMillis() + ".bin")
                                    : legacyFile.filename;
                            String restoredPath = persistLegacyIosFilePayload(mb.getId(), legacyFilename, legacyFile.data);
                            if (!TextUtils.isEmpty(restoredPath)) {
                                imageUrl = restoredPath;
                                // "[Image]" for image-like names, otherwise "[File] " plus the
                                // name, which the classification step below parses back.
                                String placeholder = CarrierFileHelper.isLikelyImageFilename(legacyFilename)
                                        ? "[Image]"
                                        : "[File] " + legacyFilename;
                                message.setText(placeholder);
                                text = placeholder;
                            } else {
                                message.setText("[Attachment]");
                                text = "[Attachment]";
                            }
                        } else {
                            // Avoid showing raw JSON wrapper text on screen
                            message.setText("[Attachment]");
                            text = "[Attachment]";
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to decode legacy iOS FileModel payload", ex);
                        // Never keep the raw JSON wrapper visible to users
                        message.setText("[Attachment]");
                        text = "[Attachment]";
                    }
                }

                // With a path, "[File] " text takes the name after the prefix, while "[Image]"
                // uses the legacy name; with no name the last path segment is used. An image-like
                // name or path shows as an image, anything else as a file with a formatted size,
                // or "Unknown size" when the file is absent. E.g. "[File] report.pdf" with a path
                // ending x.pdf gives a FileModel named report.pdf.
                if (imageUrl != null) {
                    boolean isFileMessage = text != null && text.startsWith("[File] ");
                    boolean isImageMessage = text != null && text.startsWith("[Image]");
                    if (isFileMessage || isImageMessage) {
                        // Extract filename from text if available, otherwise from imageUrl
                        String filename = isFileMessage ? text.substring(7).trim() : legacyFilename;
                        if (TextUtils.isEmpty(filename)) {
                            java.io.File file = new java.io.File(imageUrl);
                            filename = file.getName();
                        }

                        // Check if this is actually an image file
                        if (CarrierFileHelper.isLikelyImageFilename(filename) ||
                                CarrierFileHelper.isLikelyImageFilename(imageUrl)) {
                            // Display as image
                            message.setImage(new Message.Image(imageUrl));
                        } else {
                            // Display as file
                            String fileSize = "Unknown size";
                            try {
                                java.io.File file = new java.io.File(imageUrl);
                                if (file.exists()) {
                                    fileSize = Formatter.formatFileSize(context, file.length());
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error calculating file size", e);
                            }
                            message.setFileModel(new Message.FileModel(imageUrl, filename, fileSize));
                        }
                    } else {
                        // Any other text with a stored path, including ordinary captions, is shown
                        // as an image.
                        message.setImage(new Message.Image(imageUrl));
                    }
                }

                // Either marker prefix attaches a Voice built from the stored voice URL and
                // duration.
                if (null != text && (text.startsWith("!!!video!!!") || text.startsWith("!!!audio!!!"))) {
                    message.setVoice(new Message.Voice(mb.getVoiceUrl(), mb.getDuration()));
                }

                result.add(message);
            }

            return result;
        } catch (Exception exception) {
            Log.e(TAG, "loadMessage: ", exception);
        }

        return null;
    }

    /**
     * Delete one message by id.
     */
    public boolean deleteMessageById(String messageId) {
        // Opens its own Realm, deletes the first row with this id inside a transaction and closes
        // the Realm in finally. Returns true when a matching row was found and deleted, and false
        // for an empty id or no match.
        if (TextUtils.isEmpty(messageId)) {
            return false;
        }

        Realm realm = Realm.getInstance(realmConfig);
        // A one-element array lets the transaction lambda report its result, since captured locals
        // must be effectively final.
        final boolean[] deleted = {false};
        try {
            realm.executeTransaction(r -> {
                MessageBean messageBean = r.where(MessageBean.class).equalTo("id", messageId).findFirst();
                if (messageBean != null) {
                    messageBean.deleteFromRealm();
                    deleted[0] = true;
                }
            });
        } catch (Exception exception) {
            Log.e(TAG, "deleteMessageById failed: " + messageId, exception);
        } finally {
            realm.close();
        }

        return deleted[0];
    }

    /**
     * Delete all local messages for one chat id.
     */
    public int deleteMessagesForChat(String chatAt) {
        // Returns the number of rows removed for the chat, and 0 for an empty id or a failed
        // transaction.
        if (TextUtils.isEmpty(chatAt)) {
            return 0;
        }

        Realm realm = Realm.getInstance(realmConfig);
        final int[] deletedCount = {0};
        try {
            realm.executeTransaction(r -> {
                RealmResults<MessageBean> messages = r.where(MessageBean.class).equalTo("chatAt", chatAt).findAll();
                // The count is taken before deletion because RealmResults are live and show zero
                // rows once they are deleted.
                deletedCount[0] = messages.size();
                messages.deleteAllFromRealm();
            });
        } catch (Exception exception) {
            Log.e(TAG, "deleteMessagesForChat failed: " + chatAt, exception);
        } finally {
            realm.close();
        }
        return deletedCount[0];
    }

    /**
     * A textual check with no JSON parse: the trimmed text must be braced and contain the three
     * quoted key names. Text that passes but fails to unpack ends up in loadMessage's catch and
     * shows as "[Attachment]".
     */
    private boolean isLikelyIosFileModelPayload(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        String trimmed = text.trim();
        return trimmed.startsWith("{")
                && trimmed.endsWith("}")
                && trimmed.contains("\"fileName\"")
                && trimmed.contains("\"fileExtension\"")
                && trimmed.contains("\"data\"");
    }

    /**
     * Writes the bytes to the app's external Downloads directory as "ios_<id>_<name>". Message-id
     * characters outside letters, digits, dot, underscore and hyphen become "_", e.g. "a/b:c"
     * gives "a_b_c". An existing file is reused unwritten, so the same message maps to the same
     * path on later loads. Returns null for empty data, no context, no directory or a failed
     * write.
     */
    private String persistLegacyIosFilePayload(String messageId, String filename, byte[] data) {
        if (data == null || data.length == 0 || context == null) {
            return null;
        }

        try {
            File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (baseDir == null) {
                return null;
            }

            if (!baseDir.exists()) {
                // If mkdirs fails, opening the stream below throws, and the catch returns null.
                baseDir.mkdirs();
            }

            String safeId = TextUtils.isEmpty(messageId)
                    ? String.valueOf(System.currentTimeMillis())
                    : messageId.replaceAll("[^A-Za-z0-9._-]", "_");
            String safeName = sanitizeFileName(filename);
            File targetFile = new File(baseDir, "ios_" + safeId + "_" + safeName);

            if (!targetFile.exists()) {
                try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                    outputStream.write(data);
                }
            }

            return targetFile.getAbsolutePath();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to persist legacy iOS payload", ex);
            return null;
        }
    }

    /**
     * Collapses each run of slashes, backslashes, reserved characters and control characters into
     * one "_", then trims; "a//b:c.txt" gives "a_b_c.txt". Empty input, or a result that ends up
     * empty, gives "attachment.bin".
     */
    private String sanitizeFileName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "attachment.bin";
        }

        String sanitized = filename.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "_").trim();
        return sanitized.isEmpty() ? "attachment.bin" : sanitized;
    }

    /**
     * Returns the same in-memory buffer as getCacheMessages, not messages stored in Realm.
     */
    public List<UserMessage> getMessageList() {
        return cacheMessages;
    }

    /**
     * Skips null and near-duplicate messages, then upserts a MessageBean in its own Realm through
     * copyToRealmOrUpdate, so a row with the same id is overwritten. A file path takes precedence
     * over an image URL in the imageUrl column, which loadMessage later reads as the attachment
     * path. Exceptions from the transaction are not caught here.
     */
    public void saveMessage(Message message) {
        if (message == null) {
            Log.e(TAG, "saveMessage: message is null. ");
            return;
        }

        if (isDuplicateMessage(message)) {
            Log.d(TAG, "Duplicate message detected, skipping save: " + message.getId());
            return;
        }

        Realm realm = Realm.getInstance(realmConfig);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessageBean msg = new MessageBean(message.getId(), message.getUser(), message.getText(), message.getCreatedAt());
                msg.setChatAt(message.getChatAt());
                
                if (message.getFilePath() != null) {
                    msg.setImageUrl(message.getFilePath());
                } else {
                    msg.setImageUrl(message.getImageUrl());
                }

                if (message.getVoice() != null) {
                    msg.setVoiceUrl(message.getVoice().getUrl());
                    msg.setDuration(message.getVoice().getDuration());
                }

                realm.copyToRealmOrUpdate(msg);
            }
        });
        realm.close();
    }

    /**
     * Check for duplicate messages based on content and timing
     */
    private boolean isDuplicateMessage(Message message) {
        try {
            Realm realm = Realm.getInstance(realmConfig);
            
            // Look for messages with same text, user, and recent timestamp
            List<MessageBean> existingMessages = realm.where(MessageBean.class)
                .equalTo("chatAt", message.getChatAt())
                .equalTo("user.id", message.getUser().getId())
                .equalTo("text", message.getText())
                .findAll();

            for (MessageBean existing : existingMessages) {
                // Check if timestamps are within 5 seconds of each other
                long timeDiff = Math.abs(existing.getCreatedAt().getTime() - message.getCreatedAt().getTime());
                if (timeDiff < 5000) { // 5 seconds
                    realm.close();
                    return true;
                }
            }
            
            realm.close();
        } catch (Exception e) {
            Log.e(TAG, "Error checking for duplicate message", e);
        }
        
        return false;
    }



    public List<CallRecord> getCallRecordList() {
        return callRecordList;
    }

    /**
     * Prepends the record, then rewrites the whole list to the cache. Returns false for null, or
     * when serializing or writing throws, including when aCache is null; in that case the record
     * stays in the in-memory list.
     */
    public boolean addCallRecord(CallRecord callRecord) {
        boolean hasRecord = false;

        if(callRecord == null) return false;

        try {
            callRecordList.add(0, callRecord);
            JSONArray array = new JSONArray();
            callRecordList.forEach(r -> {
                array.put(toJson(r));
            });
            aCache.put(RECORD_LIST, array);
            hasRecord = true;
        }
        catch (Exception ex) {
            Log.e(TAG, "addCallRecord: ", ex);
            hasRecord = false;
        }

        return hasRecord;
    }

    /**
     * Reads aCache without a null check, so it relies on loadFromCache having checked it. An
     * absent or empty entry leaves the list as it is, records without an id are dropped, and
     * missing fields keep CallRecord's defaults; on an error the cached key is removed.
     */
    private void loadCallRecordList() {
        JSONArray array = aCache.getAsJSONArray(RECORD_LIST);

        if(array != null && array.length() > 0) {
            try {
                callRecordList.clear();

                for (int i = 0; i < array.length(); i++) {
                    CallRecord cr = new CallRecord();
                    JSONObject json = array.getJSONObject(i);
                    if(json.has("id")) cr.setId(json.getString("id"));
                    if(json.has("userId")) cr.setUserId(json.getString("userId"));
                    if(json.has("userName")) cr.setUserName(json.getString("userName"));
                    if(json.has("date")) cr.setDate(json.getString("date"));
                    if(json.has("dateMillis")) cr.setDateMillis(json.getLong("dateMillis"));
                    if(json.has("callOut")) cr.setCallOut(json.getBoolean("callOut"));
                    if(json.has("answered")) cr.setAnswered(json.getBoolean("answered"));

                    if(!TextUtils.isEmpty(cr.getId())) {
                        callRecordList.add(cr);
                    }
                }

            }
            catch (Exception ex) {
                Log.e(TAG, "loadCallRecordList: ", ex);
                // Clear corrupted cache to prevent repeated crashes
                if (aCache != null) {
                    aCache.remove(RECORD_LIST);
                }
            }
        }
    }

    /**
     * Omits icon and preferredCrypto when null and walletAddresses when empty; toContactWallet
     * reads them as optional. Returns null on failure, and saveContactsToCache skips nulls, so
     * such a contact is left out of the next write.
     */
    private JSONObject toJson(ContactWallet contactWallet) {
        JSONObject result = null;

        try {
            result = new JSONObject();
            result.put("id", contactWallet.getId());
            result.put("address", contactWallet.getAddress());
            result.put("name", contactWallet.getName());
            result.put("unreadCount", contactWallet.getUnreadCount());
            result.put("missedCallCount", contactWallet.getMissedCallCount());

            if(null != contactWallet.getIcon()) result.put("icon", contactWallet.getIcon());
            if(null != contactWallet.getPreferredCrypto()) result.put("preferredCrypto", contactWallet.getPreferredCrypto());

            // Serialize all wallet addresses from ContactWallet.addWalletAddress()
            if(null != contactWallet.getAllWalletAddresses() && !contactWallet.getAllWalletAddresses().isEmpty()) {
                JSONArray array = new JSONArray();
                for (ContactWallet.WalletAddress wallet : contactWallet.getAllWalletAddresses()) {
                    array.put(wallet.toJSON());
                }
                result.put("walletAddresses", array);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "toJson: error", ex);
            Log.e(TAG, "toJson: " + contactWallet);
            result = null;
        }

        return result;
    }

    /**
     * Writes the id, text, sender id, date and sender name of one buffered message, or returns
     * null if building the object throws.
     */
    private JSONObject toJson(UserMessage userMessage) {
        JSONObject result = null;

        try {
            result = new JSONObject();
            result.put("id", userMessage.getId());
            result.put("message", userMessage.getMessage());
            result.put("userId", userMessage.getUserId());
            result.put("date", userMessage.getDate());
            result.put("userName", userMessage.getUserName());
        }
        catch (Exception ex) {
            Log.e(TAG, "toJson: error", ex);
            Log.e(TAG, "toJson: " + userMessage);
            result = null;
        }

        return result;
    }

    /**
     * Writes all seven fields that loadCallRecordList reads back by the same names.
     */
    private JSONObject toJson(CallRecord callRecord) {
        JSONObject result = null;

        try {
            result = new JSONObject();
            result.put("id", callRecord.getId());
            result.put("userId", callRecord.getUserId());
            result.put("userName", callRecord.getUserName());
            result.put("date", callRecord.getDate());
            result.put("dateMillis", callRecord.getDateMillis());
            result.put("callOut", callRecord.isCallOut());
            result.put("answered", callRecord.isAnswered());
        }
        catch (Exception ex) {
            Log.e(TAG, "toJson: error", ex);
            Log.e(TAG, "toJson: " + callRecord);
            result = null;
        }

        return result;
    }

    /**
     * Null name or avatar is written as "", and toGroupMember reads it back as "", so a null
     * avatar returns as an empty string.
     */
    private JSONObject toJson(GroupMemberProfile profile) {
        try {
            if (profile == null || TextUtils.isEmpty(profile.getId())) {
                return null;
            }
            JSONObject result = new JSONObject();
            result.put("id", profile.getId());
            result.put("name", profile.getName() != null ? profile.getName() : "");
            result.put("avatar", profile.getAvatar() != null ? profile.getAvatar() : "");
            result.put("updatedAt", profile.getUpdatedAt());
            return result;
        } catch (Exception ex) {
            Log.e(TAG, "toJson(GroupMemberProfile) error", ex);
            return null;
        }
    }

    /**
     * Id and name are required, because getString throws when they are absent and the whole result
     * becomes null; the other fields are optional.
     */
    private Contact toContact(JSONObject json) {
        Contact result = null;

        try {
            result = new Contact();
            result.setId(json.getString("id"));
            result.setName(json.getString("name"));
            
            if(json.has("address")) result.setAddress(json.getString("address"));
            if(json.has("unreadCount")) result.setUnreadCount(json.getInt("unreadCount"));
            if(json.has("missedCallCount")) result.setMissedCallCount(json.getInt("missedCallCount"));
            if(json.has("icon")) result.setIcon(json.getString("icon"));

        }
        catch (Exception ex) {
            Log.e(TAG, "toContact: ", ex);
            Log.e(TAG, "toContact: " + json);
            result = null;
        }

        return result;
    }

    /**
     * The same required id and name as toContact, plus wallets rebuilt through
     * WalletAddress.fromJSON, with nulls skipped; a wallet slot that is not an object throws and
     * drops the whole contact.
     */
    private ContactWallet toContactWallet(JSONObject json) {
        ContactWallet result = null;

        try {
            result = new ContactWallet();
            result.setId(json.getString("id"));
            result.setName(json.getString("name"));
            
            if(json.has("address")) result.setAddress(json.getString("address"));
            if(json.has("unreadCount")) result.setUnreadCount(json.getInt("unreadCount"));
            if(json.has("missedCallCount")) result.setMissedCallCount(json.getInt("missedCallCount"));
            if(json.has("icon")) result.setIcon(json.getString("icon"));
            if(json.has("preferredCrypto")) result.setPreferredCrypto(json.getString("preferredCrypto"));

            // Parse wallet addresses back into ContactWallet.addWalletAddress()
            if(json.has("walletAddresses")) {
                JSONArray array = json.getJSONArray("walletAddresses");
                for (int i = 0; i < array.length(); i++) {
                    ContactWallet.WalletAddress wallet = ContactWallet.WalletAddress.fromJSON(array.getJSONObject(i));
                    if (wallet != null) {
                        result.addWalletAddress(wallet);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "toContactWallet: ", ex);
            Log.e(TAG, "toContactWallet: " + json);
            result = null;
        }

        return result;
    }

    /**
     * Uses opt reads with defaults, so missing keys do not throw; a missing id becomes "", and
     * loadGroupMembers then discards that profile.
     */
    private GroupMemberProfile toGroupMember(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            GroupMemberProfile profile = new GroupMemberProfile();
            profile.setId(json.optString("id", ""));
            profile.setName(json.optString("name", ""));
            profile.setAvatar(json.optString("avatar", ""));
            profile.setUpdatedAt(json.optLong("updatedAt", 0));
            return profile;
        } catch (Exception ex) {
            Log.e(TAG, "toGroupMember error", ex);
            return null;
        }
    }

    /**
     * Memory only; see the field note above.
     */
    public void setVideoCallEnabled(boolean enabled) {
        this.isVideoCallEnabled = enabled;
    }

    public boolean isVideoCallEnabled() {
        return isVideoCallEnabled;
    }

    /**
     * Does nothing once aCache is set, including after init. Keeps the application context rather
     * than the caller's, and does not set up Realm, so the message methods still need init.
     */
    public void initACache(Context context) {
        if(aCache != null) return;
        this.context = context.getApplicationContext();
        aCache = ACache.get(this.context);
        loadFromCache();
    }

    /**
     * Needs context to be set; otherwise the null dereference is caught and logged.
     */
    public void initNotificationData() {
        try {
            // Initialize notification-related data
            SharedPreferences prefs = context.getSharedPreferences("notification_data", Context.MODE_PRIVATE);
            
            // Load the saved notification counter
            prefs.getLong("last_notification_id", 0);
            
        } catch (Exception e) {
            Log.e(TAG, "Error initializing notification data", e);
        }
    }

    /**
     * Holds a strong reference to the last fragment set until it is replaced or set to null.
     */
    private Fragment currentFragment;

    public void setCurrentFragment(Fragment fragment) {
        this.currentFragment = fragment;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    // Unread message management methods
    public void addUnreadMessage(String contactId) {
        // Uses the same id probe as getContactName; unknown ids are ignored, and each change
        // rewrites the whole contact list to the cache.
        try {
            ContactWallet contact = new ContactWallet();
            contact.setId(contactId);
            int index = contacts.indexOf(contact);
            if (index >= 0) {
                ContactWallet existingContact = contacts.get(index);
                existingContact.incrementUnreadCount();
                saveContactsToCache();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding unread message for contact: " + contactId, e);
        }
    }

    /**
     * Same lookup and save as addUnreadMessage, resetting the unread counter.
     */
    public void clearUnreadMessages(String contactId) {
        try {
            ContactWallet contact = new ContactWallet();
            contact.setId(contactId);
            int index = contacts.indexOf(contact);
            if (index >= 0) {
                ContactWallet existingContact = contacts.get(index);
                existingContact.clearUnreadCount();
                saveContactsToCache();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error clearing unread messages for contact: " + contactId, e);
        }
    }

    /**
     * Same lookup and save, incrementing the missed-call counter.
     */
    public void addMissedCall(String contactId) {
        try {
            ContactWallet contact = new ContactWallet();
            contact.setId(contactId);
            int index = contacts.indexOf(contact);
            if (index >= 0) {
                ContactWallet existingContact = contacts.get(index);
                existingContact.incrementMissedCallCount();
                saveContactsToCache();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding missed call for contact: " + contactId, e);
        }
    }

    /**
     * Same lookup and save, resetting the missed-call counter.
     */
    public void clearMissedCalls(String contactId) {
        try {
            ContactWallet contact = new ContactWallet();
            contact.setId(contactId);
            int index = contacts.indexOf(contact);
            if (index >= 0) {
                ContactWallet existingContact = contacts.get(index);
                existingContact.clearMissedCallCount();
                saveContactsToCache();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error clearing missed calls for contact: " + contactId, e);
        }
    }

    /**
     * Clears both counters with a single cache write instead of the two that separate calls would
     * make.
     */
    public void clearAllUnreadForContact(String contactId) {
        try {
            ContactWallet contact = new ContactWallet();
            contact.setId(contactId);
            int index = contacts.indexOf(contact);
            if (index >= 0) {
                ContactWallet existingContact = contacts.get(index);
                existingContact.clearUnreadCount();
                existingContact.clearMissedCallCount();
                saveContactsToCache();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error clearing all unread for contact: " + contactId, e);
        }
    }

    /**
     * Serializes the entire contact list in its current order under CONTACT_LIST; a null aCache
     * throws inside the try, so the failure is only logged and nothing is stored.
     */
    private void saveContactsToCache() {
        try {
            JSONArray array = new JSONArray();
            contacts.forEach(contact -> {
                JSONObject json = toJson(contact);
                if (json != null) {
                    array.put(json);
                }
            });
            aCache.put(CONTACT_LIST, array);
            Log.d(TAG, "💾 Saved " + contacts.size() + " ContactWallets to cache");
        } catch (Exception e) {
            Log.e(TAG, "Error saving contacts to cache", e);
        }
    }

}
