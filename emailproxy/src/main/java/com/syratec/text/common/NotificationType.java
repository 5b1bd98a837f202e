package com.syratec.text.common;

/** Which failure notice is due. */
public enum NotificationType {
    INITIAL,
    SECOND,
    THIRD,
    FINAL,
    /**
     * Nothing to send now. In the tests this holds both when the next notice is not yet due and
     * after FINAL.
     */
    NONE
}
