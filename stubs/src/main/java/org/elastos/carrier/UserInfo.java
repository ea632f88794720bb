/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): a node's public profile, kept in its
 * data folder and sent with friend requests. */
package org.elastos.carrier;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String userId;
    private String name;
    private String description;
    private String email;
    private String gender;
    private String region;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }

    void copyFrom(UserInfo u) {
        userId = u.userId;
        name = u.name;
        description = u.description;
        email = u.email;
        gender = u.gender;
        region = u.region;
    }

    UserInfo copy() {
        UserInfo c = new UserInfo();
        c.copyFrom(this);
        return c;
    }
}
