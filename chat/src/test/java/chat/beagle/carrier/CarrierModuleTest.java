/*
 * Tests CarrierModule and TransferModule by calling their promise-taking methods directly, as the
 * React Native bridge would. The calls run against the app's Carrier node and a second Peer node
 * from TestSupport. setUp resets the process, creates the React context and records every device
 * event the modules emit. The tests then wait for named callbacks on either side with take or
 * Peer.await. Each call's Result is asserted as soon as the method returns, so these methods are
 * expected to settle their promise before returning.
 */
package chat.beagle.carrier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import chat.beagle.TestSupport;
import chat.beagle.TestSupport.Peer;
import chat.beagle.model.ContactWallet;
import chat.beagle.model.RuntimeData;
import chat.beagle.model.TransferMessage;
import chat.beagle.model.TransferResult;
import chat.beagle.model.User;
import chat.beagle.modules.TransferModule;
import chat.beagle.util.CarrierFileHelper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.UserInfo;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J47-J54: CarrierModule and TransferModule called the way JS calls them, with a peer node. */
@RunWith(RobolectricTestRunner.class)
public class CarrierModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> events = new ArrayList<>();
    private ReactContext reactContext;
    private CarrierModule module;
    private Carrier node;

    /** The JS side's promise: keeps what it was settled with. */
    static class Result implements Promise {
        /**
         * A call that resolves sets value and one that rejects sets code; the reject message and
         * cause are not kept.
         */
        Object value;
        String code;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
        }

        @Override
        public void reject(String code, String message, Throwable e) {
            this.code = code;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
        ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        // The next line reads the context at once, so the setup relies on the context existing
        // when this call returns.
        manager.createReactContextInBackground();
        reactContext = manager.getCurrentReactContext();
        // Each event is stored as its name and payload. The add is synchronized because Carrier
        // callbacks may come from other threads, and take scans the same list under the same lock.
        reactContext.addDeviceEventListener((name, data) -> {
            synchronized (events) {
                events.add(new Object[]{name, data});
            }
        });
        module = (CarrierModule) reactContext.getNativeModule("CarrierModule");
        node = CarrierClient.getInstance(app).getCarrier();
    }

    /**
     * For example, call(module::getUserId) passes a fresh Result to the method and returns it once
     * the method returns.
     */
    private Result call(java.util.function.Consumer<Promise> method) {
        Result result = new Result();
        method.accept(result);
        return result;
    }

    private Map<String, Object> event(String name) {
        Object data = TestSupport.take(events, name)[1];
        // Element 0 of the recorded pair is the name and element 1 is the payload, a JavaOnlyMap
        // that is turned into a plain map; a null payload gives null.
        return data == null ? null : ((JavaOnlyMap) data).toHashMap();
    }

    @Test
    public void identityAndStatusAfterInitializeOnly() throws Exception {
        // The module's own state controls these answers: before initialize, getUserId rejects and
        // isConnected resolves false.
        assertEquals("ERR_CARRIER_NOT_INITIALIZED", call(module::getUserId).code);
        assertEquals(false, call(module::isConnected).value);

        assertEquals(true, call(module::initialize).value);
        assertEquals(node.getUserId(), call(module::getUserId).value);
        assertEquals(node.getAddress(), call(module::getUserAddress).value);
        assertEquals(true, call(module::isConnected).value);
        assertEquals("connected", call(module::getConnectionStatus).value);
    }

    @Test
    public void friendsAddedAcceptedListedAndRemoved() throws Exception {
        call(module::initialize);
        Peer peer = new Peer();
        String address = peer.node.getAddress();
        assertEquals(true, call(p -> module.addFriend(address, "Pia", "hi", p)).value);
        // Recorded events hold the callback name at index 0 and its arguments after it. For
        // onFriendRequest(carrier, userId, info, hello), the hello text is at index 4.
        assertEquals("hi", peer.await("onFriendRequest")[4]);
        peer.node.acceptFriend(node.getUserId());
        Map<String, Object> added = event("onFriendAdded");
        assertEquals(peer.id(), added.get("userId"));
        // The contact entry in RuntimeData is filled in asynchronously after onFriendAdded, so the
        // test polls for it. Its name is the one passed to addFriend.
        TestSupport.waitUntil(() -> RuntimeData.getInstance().getContactWallet(peer.id()) != null);
        assertEquals("Pia", RuntimeData.getInstance().getContactName(peer.id()));
        assertEquals(peer.node.getAddress(), RuntimeData.getInstance().getContactWallet(peer.id()).getAddress());

        JavaOnlyArray friends = (JavaOnlyArray) call(module::getFriends).value;
        assertEquals(1, friends.size());
        assertEquals(peer.id(), friends.getMap(0).getString("userId"));
        assertEquals("connected", call(p -> module.getFriendConnectionStatus(peer.id(), p)).value);
        // Killing the peer takes it offline, so the status reads disconnected. start then brings
        // the peer back so it can be removed.
        peer.node.kill();
        TestSupport.waitUntil(() -> !RuntimeData.getInstance().isContactOnline(RuntimeData.getInstance().getContactWallet(peer.id())));
        assertEquals("disconnected", call(p -> module.getFriendConnectionStatus(peer.id(), p)).value);
        peer.node.start();

        assertEquals(true, call(p -> module.removeFriend(peer.id(), p)).value);
        assertFalse(node.isFriend(peer.id()));
        String appId = node.getUserId();
        // The removal reaches the peer over the network, so the peer's side is polled.
        TestSupport.waitUntil(() -> !peer.node.isFriend(appId));
        assertEquals("ERR_GET_FRIEND_NAME", call(p -> module.getFriendName(peer.id(), p)).code);

        // A request from the peer, accepted from JS
        peer.node.addFriend(node.getAddress(), "again");
        // On the app side, a peer's request arrives as an onFriendRequest device event with the
        // greeting under the key hello.
        assertEquals("again", event("onFriendRequest").get("hello"));
        assertEquals(true, call(p -> module.acceptFriend(peer.id(), p)).value);
        TestSupport.waitUntil(() -> peer.node.isFriend(appId));
        UserInfo self = peer.node.getSelfInfo();
        self.setName("Pia P");
        peer.node.setSelfInfo(self);
        // Name changes spread asynchronously, so getFriendName is called again until it resolves
        // the new name.
        TestSupport.waitUntil(() -> "Pia P".equals(call(p -> module.getFriendName(peer.id(), p)).value));
    }

    @Test
    public void messagesAndFilesReachThePeerAndComeBackAsEvents() throws Exception {
        call(module::initialize);
        Peer peer = new Peer();
        peer.befriend();

        call(p -> module.sendFriendMessage(peer.id(), "hello peer", p));
        // The peer receives this text as an invite request, not as a friend message. Index 3 holds
        // the data, after the carrier and the sender.
        assertEquals("hello peer", peer.await("onFriendInviteRequest")[3]);
        assertEquals(true, call(p -> module.sendTextNotification(peer.id(), "note", "{}", p)).value);
        assertEquals("note", peer.await("onFriendInviteRequest")[3]);

        File file = new File(app.getCacheDir(), "out.txt");
        Files.write(file.toPath(), "file body".getBytes());
        assertEquals(true, call(p -> module.sendFile(peer.id(), file.getPath(), p)).value);
        // A file reaches the peer as one friend message whose bytes, at index 3, unpackPayload
        // turns back into the file name and content.
        CarrierFileHelper.FileObject sent = CarrierFileHelper.unpackPayload((byte[]) peer.await("onFriendMessage")[3]);
        assertEquals("out.txt", sent.filename);
        assertEquals("ERR_FILE_NOT_FOUND", call(p -> module.sendFile(peer.id(), "/nope", p)).code);
        File big = new File(app.getCacheDir(), "big.bin");
        // 5 * 1024 * 1024 + 1 is 5242881 bytes of zeros, one byte past 5 MiB, and the module must
        // reject it as too large.
        Files.write(big.toPath(), new byte[5 * 1024 * 1024 + 1]);
        assertEquals("ERR_FILE_TOO_LARGE", call(p -> module.sendFile(peer.id(), big.getPath(), p)).code);

        peer.node.sendFriendMessage(node.getUserId(), "plain text", null);
        Map<String, Object> text = event("onFriendMessage");
        assertEquals("plain text", text.get("message"));
        assertEquals(peer.id(), text.get("from"));

        // An envelope that starts with CGP1 followed by JSON comes out as a group message, with
        // its text and origin user taken from the message and origin objects.
        String envelope = "CGP1 {\"chat_type\":\"group\",\"source\":\"carrier_group_service\","
                + "\"group\":{\"address\":\"grp\",\"userid\":\"gu\",\"nickname\":\"Team\"},"
                + "\"origin\":{\"userid\":\"o1\",\"nickname\":\"Oz\"},\"message\":{\"text\":\"to all\"}}";
        peer.node.sendFriendMessage(node.getUserId(), envelope, null);
        Map<String, Object> group = event("onFriendMessage");
        assertEquals(true, group.get("isGroupMessage"));
        assertEquals("to all", group.get("message"));
        assertEquals("o1", group.get("originUserId"));

        // A packed file payload that arrives as a message is saved to disk and reported as
        // onFileReceived with its path, and the file's bytes must match what was packed.
        peer.node.sendFriendMessage(node.getUserId(), CarrierFileHelper.packFilePayload("in.bin", new byte[]{1, 2}), null);
        Map<String, Object> received = event("onFileReceived");
        assertEquals("in.bin", received.get("filename"));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File((String) received.get("path")).toPath()));
    }

    @Test
    public void profileWithWalletsReachesSelfInfoAndContact() throws Exception {
        call(module::initialize);
        JavaOnlyArray wallets = new JavaOnlyArray();
        wallets.pushMap(JavaOnlyMap.of("network", "ETH", "address", "0xabc", "isPreferred", false));
        wallets.pushMap(JavaOnlyMap.of("network", "SOL", "address", "So1", "isPreferred", true));
        // Saved twice: the second save replaces the contact's wallets, it does not add to them.
        for (int i = 0; i < 2; i++) {
            assertEquals(true, call(p -> module.setProfileInfoWithWallets("ens.eth", "7", "Ann", wallets,
                    "about", "EU", "c1", p)).value);
        }

        UserInfo self = node.getSelfInfo();
        assertEquals("Ann", self.getName());
        // The wallet addresses end up in the self info's email field with the preferred one first:
        // So1 is marked preferred, so it comes before 0xabc even though it is listed second.
        assertEquals("So1, 0xabc", self.getEmail());
        assertEquals("EU", self.getRegion());
        // The contact is stored under the id passed last, c1, with the avatar id from the second
        // argument kept in its metadata.
        ContactWallet contact = RuntimeData.getInstance().getContactWallet("c1");
        assertEquals(2, contact.getAllWalletAddresses().size());
        assertEquals("7", contact.getMetadata().get("avatarId"));
    }

    @Test
    public void transferModuleClosesScreenAndChecksResults() throws Exception {
        TransferModule transfer = (TransferModule) reactContext.getNativeModule("TransferModule");
        boolean[] wentBack = new boolean[1];
        // The lambda acts as the current transfer screen, so closeTransferScreen calling back into
        // it sets the flag.
        TransferModule.setCurrentTransferFragment(() -> wentBack[0] = true);
        transfer.closeTransferScreen();
        assertTrue(wentBack[0]);

        ReadableMap good = JavaOnlyMap.of("cryptoSymbol", "SOL", "amount", "1.5", "status", "success");
        assertNotNull(call(p -> transfer.reportTransferResult(good, p)).value);
        // This map has no cryptoSymbol or status and a numeric amount, so the report rejects with
        // TRANSFER_RESULT_ERROR and nothing is resolved.
        ReadableMap bad = JavaOnlyMap.of("amount", 1.5);
        Result rejected = call(p -> transfer.reportTransferResult(bad, p));
        assertNull(rejected.value);
        assertEquals("TRANSFER_RESULT_ERROR", rejected.code);

        // Read back with only a wallet address, the message still has its recipient and an id.
        TransferMessage message = TransferResult.fromJSON(new JSONObject().put("walletAddress", "0xabc").put("timestamp", 7))
                .toTransferMessage(new User("me", "me", null, true));
        assertEquals("0xabc", message.getRecipientAddress());
        // The numeric timestamp 7 becomes the message id, as the string "7".
        assertEquals("7", message.getId());
    }
}
