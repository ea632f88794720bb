package chat.beagle.util;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.xuexiang.xui.XUI;
import com.xuexiang.xui.widget.toast.XToast;

/**
 * The static block runs once, when the class first loads. It sets the shared XToast style (alpha,
 * XUI default typeface, queueing off) before any toast here is shown.
 */
public final class XToastUtils {

    static {
        //set config
        XToast.Config.get()
                .setAlpha(200)
                .setToastTypeface(XUI.getDefaultTypeface())
                .allowQueue(false);
    }

    /**
     * Throwing here also blocks instances made through reflection.
     */
    private XToastUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * normal
     *
     * @param text text
     */
    public static void toast(@NonNull CharSequence text) {
        // There is no context parameter. Every method takes XUI.getContext(), so XUI must supply a
        // context before any of these run.
        XToast.normal(XUI.getContext(), text).show();
    }

    /**
     * normal
     *
     * @param id res id
     */
    public static void toast(@StringRes int id) {
        // An int argument always picks this resource-id overload. To show a number as text, pass a
        // String, e.g. toast(String.valueOf(42)) instead of toast(42).
        XToast.normal(XUI.getContext(), id).show();
    }

    /**
     * normal
     *
     * @param text     text
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void toast(@NonNull CharSequence text,
                             int duration) {
        // The int after the text is the display length, such as Toast.LENGTH_SHORT or LENGTH_LONG.
        // It is not a resource id.
        XToast.normal(XUI.getContext(), text, duration).show();
    }

    /**
     * normal
     *
     * @param id       res id
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void toast(@StringRes int id,
                             int duration) {
        // Order matters: the resource id comes first and the duration second. Both are ints, so
        // the compiler cannot catch them being swapped.
        XToast.normal(XUI.getContext(), id, duration).show();
    }

    /**
     * error
     *
     * @param text text
     */
    public static void error(@NonNull CharSequence text) {
        XToast.error(XUI.getContext(), text).show();
    }

    /**
     * error
     *
     * @param e exception
     */
    public static void error(@NonNull Exception e) {
        // getMessage() can be null, for example for an exception built without a message. That
        // null goes to XToast as the text.
        XToast.error(XUI.getContext(), e.getMessage()).show();
    }

    /**
     * error
     *
     * @param id res id
     */
    public static void error(@StringRes int id) {
        XToast.error(XUI.getContext(), id).show();
    }

    /**
     * error
     *
     * @param text     text
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void error(@NonNull CharSequence text,
                             int duration) {
        XToast.error(XUI.getContext(), text, duration).show();
    }

    /**
     * error
     *
     * @param id       res id
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void error(@StringRes int id,
                             int duration) {
        XToast.error(XUI.getContext(), id, duration).show();
    }

    /**
     * success
     *
     * @param text text
     */
    public static void success(@NonNull CharSequence text) {
        XToast.success(XUI.getContext(), text).show();
    }

    /**
     * success
     *
     * @param id res id
     */
    public static void success(@StringRes int id) {
        XToast.success(XUI.getContext(), id).show();
    }

    /**
     * success
     *
     * @param text     text
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void success(@NonNull CharSequence text,
                               int duration) {
        XToast.success(XUI.getContext(), text, duration).show();
    }

    /**
     * success
     *
     * @param id       res id
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void success(@StringRes int id,
                               int duration) {
        XToast.success(XUI.getContext(), id, duration).show();
    }

    /**
     * info
     *
     * @param text text
     */
    public static void info(@NonNull CharSequence text) {
        XToast.info(XUI.getContext(), text).show();
    }

    /**
     * info
     *
     * @param id res id
     */
    public static void info(@StringRes int id) {
        XToast.info(XUI.getContext(), id).show();
    }

    /**
     * info
     *
     * @param text     text
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void info(@NonNull CharSequence text,
                            int duration) {
        XToast.info(XUI.getContext(), text, duration).show();
    }

    /**
     * info
     *
     * @param id       res id
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void info(@StringRes int id,
                            int duration) {
        XToast.info(XUI.getContext(), id, duration).show();
    }

    /**
     * warning
     *
     * @param text text
     */
    public static void warning(@NonNull CharSequence text) {
        XToast.warning(XUI.getContext(), text).show();
    }

    /**
     * warning
     *
     * @param id res id
     */
    public static void warning(@StringRes int id) {
        XToast.warning(XUI.getContext(), id).show();
    }

    /**
     * warning
     *
     * @param text     text
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void warning(@NonNull CharSequence text,
                               int duration) {
        XToast.warning(XUI.getContext(), text, duration).show();
    }

    /**
     * warning
     *
     * @param id       res id
     * @param duration duration{@link Toast#LENGTH_SHORT}{@link Toast#LENGTH_LONG}
     */
    public static void warning(@StringRes int id,
                               int duration) {
        XToast.warning(XUI.getContext(), id, duration).show();
    }

}
