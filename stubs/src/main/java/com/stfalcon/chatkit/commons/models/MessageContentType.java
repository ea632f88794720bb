/*
 * Stand-in for ChatKit's message content types (com.stfalcon.chatkit), which no registry here
 * serves: a message implementing Image with a non-empty URL gets an image view.
 */
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType {

    interface Image {
        String getImageUrl();
    }
}
