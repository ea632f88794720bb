package chat.beagle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.FileProvider;

import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.RuntimeData;
import chat.beagle.service.ServiceRecoveryManager;
import chat.beagle.socketio.SocketCallManager;
import chat.beagle.ui.call.CallFragment;
import chat.beagle.ui.message.MessagesActivity;
import chat.beagle.ui.message.MessagesFragment;
import chat.beagle.ui.recent.RecentFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.CarrierHandler;

/** Shared by the tests: a fresh app process per test, and a second Carrier node as the peer. */
public final class TestSupport {

    /**
     * Static helpers only; no instances.
     */
    private TestSupport() {
    }

    /**
     * Robolectric makes a new Application for each test but keeps static state, so the app's
     * singletons are dropped and RuntimeData and FileProvider's path cache (the last test's data
     * dir) emptied here; then the app's own start-up recovery runs again on this test's Application.
     */
    public static void newProcess(Application app) throws Exception {
        // Reads the private static field by name; renaming it in CarrierClient makes every test
        // fail here.
        CarrierClient old = (CarrierClient) field(CarrierClient.class, "instance").get(null);
        if (old != null && old.getCarrier() != null) {
            // Killed first so the old node stops producing new callbacks before its queue is
            // drained.
            old.getCarrier().kill();
            // Callbacks the killed node had still queued must not reach this test's main looper.
            ((ExecutorService) field(Carrier.class, "thread").get(old.getCarrier())).submit(() -> { }).get();
            ((Handler) field(CarrierClient.class, "mainHandler").get(old)).removeCallbacksAndMessages(null);
        }
        // With instance nulled, the next getInstance builds a new object on this test's
        // Application.
        for (Class<?> type : new Class<?>[]{CarrierClient.class, ServiceRecoveryManager.class,
                SocketCallManager.class, MainActivity.class}) {
            field(type, "instance").set(null, null);
        }
        // These classes keep their singleton in a field named INSTANCE, not instance.
        for (Class<?> type : new Class<?>[]{CallFragment.class, MessagesFragment.class,
                MessagesActivity.class, RecentFragment.class}) {
            field(type, "INSTANCE").set(null, null);
        }
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        RuntimeData rd = RuntimeData.getInstance();
        // finish runs on the old state before its fields are emptied.
        rd.finish();
        // Static fields are skipped, so the RuntimeData singleton itself stays; collections and
        // maps are emptied in place, so anything still holding them sees them empty.
        for (Field f : RuntimeData.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(rd);
            // Only booleans are reset; other primitives keep the previous test's values.
            if (f.getType() == boolean.class) f.set(rd, false);
            else if (f.getType().isPrimitive()) continue;
            else if (v instanceof Collection) ((Collection<?>) v).clear();
            else if (v instanceof Map) ((Map<?, ?>) v).clear();
            else f.set(rd, null);
        }
        // Recovery runs before RuntimeData.init, both on this test's Application.
        ServiceRecoveryManager.getInstance(app).recoverServices();
        RuntimeData.getInstance().init(app);
    }

    /**
     * getDeclaredField finds only fields declared by that class itself, not inherited ones.
     */
    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, and the condition is checked once more after it passes,
        // before the failure.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling first lets work posted to the main looper run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                // The short sleep lets background threads, such as the nodes' threads, make
                // progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the first recorded event of that name (element 0), takes it out and returns it. */
    public static Object[] take(List<Object[]> events, String name) {
        // A one-element array because the lambda may only capture effectively final locals.
        Object[][] found = new Object[1][];
        waitUntil(() -> {
            // Locks the same list the recorders lock, so a callback added from another thread
            // cannot race the removal.
            synchronized (events) {
                for (Object[] e : events) {
                    if (e[0].equals(name)) {
                        // Returning right after the removal means the iterator is never advanced
                        // again, so no ConcurrentModificationException.
                        events.remove(e);
                        found[0] = e;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** A handler of that interface that records each callback, its name first, in events. */
    public static <T> T recorder(Class<T> type, List<Object[]> events) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // Object methods are answered here rather than recorded: equals by identity,
                    // hashCode by identity, toString with the interface's simple name.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
                    }
                    // Event layout: the callback name, then its arguments in order; a callback
                    // with no arguments gives a one-element array.
                    Object[] event = new Object[(args == null ? 0 : args.length) + 1];
                    event[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, event, 1, args.length);
                    synchronized (events) {
                        events.add(event);
                    }
                    // Returning null suits void or object return types only; a callback returning
                    // a primitive would throw on unboxing.
                    return null;
                }));
    }

    /** Another device on the Carrier network; every callback it gets is recorded by name. */
    public static class Peer {
        public final Carrier node;
        public final String id;
        public final List<Object[]> events = new ArrayList<>();

        public Peer() throws Exception {
            CarrierHandler handler = recorder(CarrierHandler.class, events);
            // A directory of its own gives the peer its own identity, separate from the app's
            // node.
            File dir = Files.createTempDirectory("peer").toFile();
            node = Carrier.createInstance(dir.getPath(), handler);
            node.start();
            id = node.getUserId();
        }

        /** Waits for the next not yet taken callback of that name and returns its arguments. */
        public Object[] await(String name) {
            return take(events, name);
        }

        /** Makes this peer a friend of the app's node, the way a user on each side would. */
        public void befriend() throws Exception {
            Carrier app = CarrierClient.getInstance(null).getCarrier();
            app.addFriend(node.getAddress(), "hello");
            // The request must have reached the peer before it can accept it.
            await("onFriendRequest");
            node.acceptFriend(app.getUserId());
            // Waits until the app has recorded the peer as a contact and sees it online.
            waitUntil(() -> RuntimeData.getInstance().getContactWallet(id()) != null
                    && RuntimeData.getInstance().isContactOnline(RuntimeData.getInstance().getContactWallet(id())));
        }

        public String id() {
            return id;
        }
    }
}
