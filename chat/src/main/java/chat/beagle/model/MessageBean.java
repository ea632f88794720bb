/*
 * Holds one chat message as a Realm-stored object keyed by id. It carries text, optional image and
 * voice URLs with a duration, the sending User as a linked object, and a required chatAt string.
 */
package chat.beagle.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.Date;

@RealmClass
public class MessageBean extends RealmObject {

    @PrimaryKey
    private String id;
    @Required
    private String chatAt;

    private String text;
    private Date createdAt;
    private User user;
    private String imageUrl;
    private String voiceUrl;
    /**
     * Defaults to 0; no constructor sets it.
     */
    private int duration;

    /**
     * Realm needs a public no-argument constructor to create instances itself.
     */
    public MessageBean(){}

    public MessageBean(String id, User user, String text) {
        // Stamps the message with the current time.
        this(id, user, text, new Date());
    }

    public MessageBean(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getChatAt() {
        return chatAt;
    }

    public void setChatAt(String chatAt) {
        this.chatAt = chatAt;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
