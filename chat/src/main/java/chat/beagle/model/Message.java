/*
 * Implements chatkit's IMessage and MessageContentType.Image, so the messages adapter reads id,
 * text, user, date and image URL through those interfaces. Id, user and creation date are fixed by
 * a constructor; text, chat id and the optional parts are set afterwards. The part holders are
 * small immutable nested classes whose private fields Message reads directly, which Java allows
 * inside the outer class, so Message's getters return only their paths, names and URLs, and each
 * returns null when its part is absent.
 */
package chat.beagle.model;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * A chat message as the message list shows it. Image, file and voice parts are optional; the
 * getters for a part that isn't set return null.
 */
public class Message implements IMessage, MessageContentType.Image {

    private String id;
    private String text;
    private User user;
    private Date createdAt;
    /**
     * Null until setChatAt is called; no constructor sets it.
     */
    private String chatAt;
    private Image image;
    private FileModel fileModel;
    private Voice voice;

    /** Stamped with the current time. */
    public Message(String id, User user, String text) {
        // The time is taken when the object is built, not when the message was sent.
        this(id, user, text, new Date());
    }

    public Message(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    /** The chat (peer or group id) the message belongs to. */
    public String getChatAt() {
        return chatAt;
    }

    public void setChatAt(String chatAt) {
        this.chatAt = chatAt;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    @Override
    public String getImageUrl() {
        // Reads the nested class's private field directly; a message without an image gives null.
        return image == null ? null : image.url;
    }

    public void setFileModel(FileModel fileModel) {
        this.fileModel = fileModel;
    }

    public String getFilePath() {
        // Both file getters return null together when no FileModel is set.
        return fileModel == null ? null : fileModel.path;
    }

    public String getFileName() {
        return fileModel == null ? null : fileModel.fileName;
    }

    public Voice getVoice() {
        return voice;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    /**
     * Immutable: the URL can be set only through the constructor.
     */
    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }
    }

    /**
     * All three values are fixed when the holder is built.
     */
    public static class FileModel {
        private final String path;
        private final String fileName;
        private final String fileSize;

        public FileModel(String path, String fileName, String fileSize) {
            this.path = path;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    public static class Voice {
        private final String url;
        private final int duration;

        public Voice(String url, int duration) {
            this.url = url;
            this.duration = duration;
        }

        public String getUrl() {
            return url;
        }

        public int getDuration() {
            return duration;
        }
    }
}
