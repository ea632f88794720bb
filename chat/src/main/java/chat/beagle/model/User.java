/*
 * Represents a chat participant stored as a Realm object and exposed to the chat UI through the
 * IUser interface. Every public accessor and constructor goes through the realmGet$ and realmSet$
 * methods instead of touching fields directly. A Realm proxy subclass that overrides those methods
 * reads and writes the database, while a plain instance uses its own fields.
 */
package chat.beagle.model;

import com.stfalcon.chatkit.commons.models.IUser;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.chat_beagle_model_UserRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@RealmClass
public class User extends RealmObject implements IUser, chat_beagle_model_UserRealmProxyInterface {

    /**
     * The primary key, so two stored users can't share an id.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String avatar;
    private boolean online;

    public User() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public User(String id, String name) {
        // A proxy instance must have its object context injected before the realmSet$ calls that
        // follow can use it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(id);
        realmSet$name(name);
    }

    public User(String id, String name, String avatar, boolean online) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(id);
        realmSet$name(name);
        realmSet$avatar(avatar);
        realmSet$online(online);
    }

    @Override
    public String getId() {
        return realmGet$id();
    }

    @Override
    public String getName() {
        return realmGet$name();
    }

    @Override
    public String getAvatar() {
        return realmGet$avatar();
    }

    public boolean isOnline() {
        return realmGet$online();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setAvatar(String avatar) {
        realmSet$avatar(avatar);
    }

    @Override
    public String toString() {
        // Builds JSON-like text from the id and name only, so id "u1" and name "Guest" give {"id":
        // "u1", "name": "Guest"}; avatar and online are left out.
        return "{" +
                "\"id\": \"" + realmGet$id() + "\"" +
                ", \"name\": \"" + realmGet$name() + "\""  +
                "}";
    }

    public String realmGet$avatar() {
        return avatar;
    }

    public String realmGet$id() {
        return id;
    }

    public String realmGet$name() {
        return name;
    }

    public boolean realmGet$online() {
        return online;
    }

    public void realmSet$avatar(String avatar) {
        this.avatar = avatar;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$online(boolean online) {
        this.online = online;
    }
}
