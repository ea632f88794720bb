/*
 * Stand-in for the Elastos Carrier SDK (org.elastos.carrier), which can't run here: a small
 * network inside one process. A node keeps its user id, self info, friends and pending friend
 * requests in a file in its folder. Started nodes are in a static registry; what is sent to a
 * stopped node waits there until it starts. Each node's callbacks run, in order, on its own
 * thread.
 */
package org.elastos.carrier;

import org.elastos.carrier.exceptions.CarrierException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class Carrier {
    private static final Map<String, Carrier> ONLINE = new ConcurrentHashMap<>();
    // Actions for stopped nodes, run (with queued = true) when they start; guarded by ONLINE.
    private static final Map<String, List<BiConsumer<Carrier, Boolean>>> QUEUED = new HashMap<>();
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private static class State implements Serializable {
        String userId;
        String nospam;
        UserInfo self = new UserInfo();
        Map<String, UserInfo> friends = new LinkedHashMap<>();
        Map<String, UserInfo> requests = new HashMap<>();
    }

    private final File file;
    private final State state;
    private final String id;
    private final CarrierHandler handler;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "carrier-node");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, List<FriendInviteResponseHandler>> invites = new HashMap<>();
    private volatile boolean ready;
    // A killed node answers nothing until it is started again.
    private volatile boolean killed;

    private Carrier(File file, State state, CarrierHandler handler) {
        this.file = file;
        this.state = state;
        this.id = state.userId;
        this.handler = handler;
    }

    public static Carrier createInstance(String persistentLocation, CarrierHandler handler) throws CarrierException {
        File dir = new File(persistentLocation);
        File file = new File(dir, "carrier.dat");
        State s;
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                s = (State) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new CarrierException("Cannot read " + file + ": " + e);
            }
        } else {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new CarrierException("Cannot create " + dir);
            s = new State();
            // A user id here is 32 random hex digits; in the real SDK it is the base58 form of the
            // node's public key.
            s.userId = hex(16);
            s.nospam = hex(4);
            s.self.setUserId(s.userId);
        }
        Carrier c = new Carrier(file, s, handler);
        try {
            c.save();
        } catch (IllegalStateException e) {
            throw new CarrierException(e.getMessage());
        }
        return c;
    }

    // Address: user id (32 hex digits), nospam (8) and a check of both (4).
    public static String getIdFromAddress(String address) {
        // Real Carrier addresses are base58 text with their own checksum. Here an address is 44
        // hex digits, and its last four must equal the low 16 bits of String.hashCode of the first
        // 40, in lowercase hex; anything else gives null.
        if (address == null || address.length() != 44) return null;
        return check(address.substring(0, 40)).equals(address.substring(40)) ? address.substring(0, 32) : null;
    }

    private static String check(String s) {
        return String.format("%04x", s.hashCode() & 0xffff);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public String getUserId() throws CarrierException {
        if (killed) throw new CarrierException("Node is killed");
        return id;
    }

    public String getAddress() throws CarrierException {
        if (killed) throw new CarrierException("Node is killed");
        return id + state.nospam + check(id + state.nospam);
    }

    public void start() {
        synchronized (ONLINE) {
            if (ready) return;
            ready = true;
            // In the real SDK, kill() leaves the instance unusable and a new one must be created.
            // Here a killed node comes back on start() with its saved state.
            killed = false;
            ONLINE.put(id, this);
            // No network is contacted, so the node reports itself connected and ready without
            // waiting, through its own callback thread.
            post(h -> h.onConnection(this, ConnectionStatus.CONNECTED));
            List<FriendInfo> friends = friendList();
            post(h -> h.onFriends(this, friends));
            for (FriendInfo f : friends) {
                Carrier n = ONLINE.get(f.getUserId());
                if (n != null && n.isFriend(id)) {
                    n.post(h -> h.onFriendConnection(n, id, ConnectionStatus.CONNECTED));
                    post(h -> h.onFriendConnection(this, f.getUserId(), ConnectionStatus.CONNECTED));
                }
            }
            post(h -> h.onReady(this));
            List<BiConsumer<Carrier, Boolean>> queued = QUEUED.remove(id);
            if (queued != null) for (BiConsumer<Carrier, Boolean> a : queued) thread.execute(() -> a.accept(this, true));
        }
    }

    public void kill() {
        synchronized (ONLINE) {
            if (!ready) return;
            ready = false;
            killed = true;
            ONLINE.remove(id, this);
            for (FriendInfo f : friendList()) {
                Carrier n = ONLINE.get(f.getUserId());
                if (n != null) n.post(h -> h.onFriendConnection(n, id, ConnectionStatus.DISCONNECTED));
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    public synchronized UserInfo getSelfInfo() throws CarrierException {
        return state.self.copy();
    }

    public void setSelfInfo(UserInfo info) throws CarrierException {
        UserInfo self = info.copy();
        self.setUserId(id);
        synchronized (this) {
            state.self = self;
        }
        save();
        post(h -> h.onSelfInfoChanged(this, self.copy()));
        for (FriendInfo f : friendList()) {
            deliver(f.getUserId(), (n, queued) -> {
                synchronized (n) {
                    if (!n.state.friends.containsKey(id)) return;
                    n.state.friends.put(id, self.copy());
                }
                n.save();
                n.handler.onFriendInfoChanged(n, id, n.friend(id));
            });
        }
    }

    public void addFriend(String address, String hello) throws CarrierException {
        checkReady();
        String to = getIdFromAddress(address);
        if (to == null || to.equals(id) || isFriend(to)) throw new CarrierException("Invalid address or already a friend: " + address);
        UserInfo me = getSelfInfo();
        deliver(to, (n, queued) -> {
            synchronized (n) {
                n.state.requests.put(id, me);
            }
            n.save();
            n.handler.onFriendRequest(n, id, me.copy(), hello);
        });
    }

    public void acceptFriend(String userId) throws CarrierException {
        checkReady();
        UserInfo info;
        synchronized (this) {
            info = state.requests.remove(userId);
        }
        if (info == null) throw new CarrierException("No friend request from " + userId);
        befriend(info);
        UserInfo me = getSelfInfo();
        deliver(userId, (n, queued) -> n.befriend(me));
    }

    private void befriend(UserInfo info) {
        String userId = info.getUserId();
        synchronized (this) {
            state.friends.put(userId, info);
        }
        save();
        post(h -> h.onFriendAdded(this, friend(userId)));
        if (ready && ONLINE.containsKey(userId)) post(h -> h.onFriendConnection(this, userId, ConnectionStatus.CONNECTED));
    }

    public void removeFriend(String userId) throws CarrierException {
        if (!unfriend(userId)) throw new CarrierException("Not a friend: " + userId);
        deliver(userId, (n, queued) -> n.unfriend(id));
    }

    private boolean unfriend(String userId) {
        synchronized (this) {
            if (state.friends.remove(userId) == null) return false;
        }
        save();
        post(h -> h.onFriendRemoved(this, userId));
        return true;
    }

    public List<FriendInfo> getFriends() throws CarrierException {
        return friendList();
    }

    public FriendInfo getFriend(String userId) throws CarrierException {
        FriendInfo f = friend(userId);
        if (f == null) throw new CarrierException("Not a friend: " + userId);
        return f;
    }

    public synchronized boolean isFriend(String userId) {
        return state.friends.containsKey(userId);
    }

    private synchronized List<FriendInfo> friendList() {
        List<FriendInfo> list = new ArrayList<>();
        for (String f : state.friends.keySet()) list.add(friend(f));
        return list;
    }

    private synchronized FriendInfo friend(String userId) {
        UserInfo u = state.friends.get(userId);
        return u == null ? null : new FriendInfo(u, ONLINE.containsKey(userId) ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED);
    }

    public long sendFriendMessage(String to, String message, FriendMessageReceiptHandler receipt) throws CarrierException {
        return sendFriendMessage(to, message.getBytes(StandardCharsets.UTF_8), receipt);
    }

    public long sendFriendMessage(String to, byte[] message, FriendMessageReceiptHandler receipt) throws CarrierException {
        checkReady();
        long messageId = MESSAGE_IDS.incrementAndGet();
        if (!isFriend(to)) {
            receipt(receipt, messageId, ReceiptState.Error);
            return messageId;
        }
        byte[] data = message.clone();
        Date timestamp = new Date();
        boolean online = deliver(to, (n, queued) -> {
            n.handler.onFriendMessage(n, id, data, timestamp, queued);
            if (!queued) receipt(receipt, messageId, ReceiptState.ReceiptByFriend);
        });
        if (!online) receipt(receipt, messageId, ReceiptState.DeliveredAsOffline);
        return messageId;
    }

    private void receipt(FriendMessageReceiptHandler receipt, long messageId, ReceiptState state) {
        if (receipt != null) thread.execute(() -> receipt.onReceipt(messageId, state));
    }

    // Invites need the friend online; its reply goes to the handler given here.
    public void inviteFriend(String to, String data, FriendInviteResponseHandler h) throws CarrierException {
        checkReady();
        Carrier n = ONLINE.get(to);
        if (!isFriend(to) || n == null) throw new CarrierException("Friend is not online: " + to);
        synchronized (invites) {
            invites.computeIfAbsent(to, k -> new ArrayList<>()).add(h != null ? h : (f, st, r, d) -> { });
        }
        n.post(x -> x.onFriendInviteRequest(n, id, data));
    }

    public void replyFriendInvite(String to, int status, String reason, String data) throws CarrierException {
        checkReady();
        Carrier n = ONLINE.get(to);
        FriendInviteResponseHandler h = n == null ? null : n.takeInvite(id);
        if (h == null) throw new CarrierException("No invite from " + to);
        n.thread.execute(() -> h.onReceived(id, status, reason, data));
    }

    private FriendInviteResponseHandler takeInvite(String from) {
        synchronized (invites) {
            List<FriendInviteResponseHandler> pending = invites.get(from);
            return pending == null || pending.isEmpty() ? null : pending.remove(0);
        }
    }

    private void checkReady() throws CarrierException {
        if (!ready) throw new CarrierException("Carrier is not connected");
    }

    private void post(Consumer<CarrierHandler> call) {
        thread.execute(() -> call.accept(handler));
    }

    // Runs the action on the node's thread now if it is started, else when it starts.
    private static boolean deliver(String to, BiConsumer<Carrier, Boolean> action) {
        synchronized (ONLINE) {
            Carrier n = ONLINE.get(to);
            if (n == null) {
                // Queued actions are kept only in this process's memory and are not written to any
                // node's file, so they are lost when the process ends; the real SDK keeps offline
                // messages on the network instead.
                QUEUED.computeIfAbsent(to, k -> new ArrayList<>()).add(action);
                return false;
            }
            n.thread.execute(() -> action.accept(n, false));
            return true;
        }
    }

    private synchronized void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(state);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
