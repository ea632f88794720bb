/*
 * Stand-in for ChatKit's message model interface (com.stfalcon.chatkit), which no registry here
 * serves. Only the members that the app calls or implements.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
