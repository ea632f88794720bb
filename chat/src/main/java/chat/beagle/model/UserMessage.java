package chat.beagle.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Outgoing text or signalling queued for a peer; gets its own id and a "yyyy-MM-dd HH:mm:ss" date
 * when made.
 */
public class UserMessage {

    private final String id = UUID.randomUUID().toString();
    /**
     * Locale.US keeps the digits fixed whatever the user's locale; the time is in the device's
     * time zone.
     */
    private final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    private final String userId;
    private final String message;
    /**
     * Nothing in this class assigns userName, so getUserName returns null.
     */
    private String userName;

    public UserMessage(String userId, String message) {
        this.userId = userId;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public String getUserName() {
        return userName;
    }
}
