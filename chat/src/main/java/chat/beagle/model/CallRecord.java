/*
 * A plain mutable record with no rules between its fields; each starts as null, 0 or false until a
 * setter runs.
 */
package chat.beagle.model;

/** One finished call, as the recent list shows it. */
public class CallRecord {

    private String id;
    private String userId;
    private String userName;
    private String date;
    /**
     * Set apart from date; nothing here keeps the display string and the millisecond value in
     * agreement.
     */
    private long dateMillis;
    private boolean callOut;
    /**
     * Stays false unless setAnswered(true) is called.
     */
    private boolean answered;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public boolean isCallOut() {
        return callOut;
    }

    public void setCallOut(boolean callOut) {
        this.callOut = callOut;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
