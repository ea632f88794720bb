/*
 * Stand-in for ChatKit's image loader callback (com.stfalcon.chatkit), which no registry here
 * serves: the app loads avatars and message images into the views the adapter gives it.
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {

    void loadImage(ImageView imageView, String url, Object payload);
}
