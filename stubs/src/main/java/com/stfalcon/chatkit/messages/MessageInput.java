/*
 * Stand-in for ChatKit's MessageInput (com.stfalcon.chatkit), which no registry here serves: a
 * row built in code with an attachment button (child 0), the text field (child 1) and a send
 * button (child 2). Send hands the text to the input listener and clears the field when it
 * returns true; typing starts when the field gets text and stops when it is empty again.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Builds its three children in code and reads no layout attributes; unlike ChatKit, which enables
 * send only while the field has text and ends typing after a pause, here send always calls
 * onSubmit, even with empty text, and typing ends only when the field empties.
 */
public class MessageInput extends LinearLayout {

    private final EditText mInput;
    private InputListener mInputListener;
    private TypingListener mTypingListener;
    private AttachmentsListener mAttachmentsListener;
    private boolean mTyping;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        ImageButton attach = new ImageButton(context);
        attach.setImageResource(android.R.drawable.ic_input_add);
        attach.setOnClickListener(v -> {
            if (mAttachmentsListener != null) {
                mAttachmentsListener.onAddAttachments();
            }
        });
        addView(attach);
        mInput = new EditText(context);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean typing = s.length() > 0;
                if (typing != mTyping) {
                    mTyping = typing;
                    if (mTypingListener != null) {
                        if (typing) {
                            mTypingListener.onStartTyping();
                        } else {
                            mTypingListener.onStopTyping();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageButton send = new ImageButton(context);
        send.setImageResource(android.R.drawable.ic_menu_send);
        send.setOnClickListener(v -> {
            if (mInputListener != null && mInputListener.onSubmit(mInput.getText().toString())) {
                mInput.setText("");
            }
        });
        addView(send);
    }

    public void setInputListener(InputListener listener) {
        mInputListener = listener;
    }

    public void setTypingListener(TypingListener listener) {
        mTypingListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        mAttachmentsListener = listener;
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }
}
