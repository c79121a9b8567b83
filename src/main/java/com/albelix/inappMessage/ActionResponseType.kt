package com.albelix.inappMessage

/** The kind of a deep action's answer; UNKNOWN when the server names none. */
enum class ActionResponseType {
    UNKNOWN,
    BOOLEAN_STATUS
}
