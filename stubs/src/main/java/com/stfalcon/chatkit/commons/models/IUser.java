/*
 * Stand-in for ChatKit's user model interface (com.stfalcon.chatkit), which no registry here
 * serves. Only the members that the app calls or implements.
 */
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    String getAvatar();
}
