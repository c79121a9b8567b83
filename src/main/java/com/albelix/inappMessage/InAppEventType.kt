package com.albelix.inappMessage

/** What an in-app message shows: a banner of images, a custom card, or a server action's answer. */
enum class InAppEventType {
    IN_APP_UNKNOWN,
    IN_APP_BANNER,
    IN_APP_CUSTOM,
    CUSTOM_ACTION
}
