package com.albelix.personalComm;

/** Hears of a tap on a part of a message; the part is its JSON object, with the message's id added. */
public interface MessageListClickListener {
    void clickOnMessageAction(PCMessage message, Object component);
}
