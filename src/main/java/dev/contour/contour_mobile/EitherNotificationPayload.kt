/*
 * Decides whether a raw message may become a notification, returning its four routing fields or
 * null.
 */
package dev.contour.contour_mobile

object EitherNotificationPayload {
    fun target(
        raw: Map<String, String>,
        recipient: String?,
        nowSeconds: Long
    ): Map<String, String>? {
        val required =
            listOf(
                "workspaceId",
                "conversationId",
                "recipientUserId",
                "eventId"
            )
        val attributes =
            required.associateWith {
                // A missing key leaves the function with null.
                raw[it] ?: return null
            }
        // Beyond the 1 to 200 character and conversationId checks, the recipient must be non-empty
        // and equal recipientUserId, and a previewVersion "1" message needs expiresAt above
        // nowSeconds; a missing or unparsable expiresAt counts as 0 and fails.
        return attributes.takeIf {
            it.values.all { value ->
                value.isNotEmpty() &&
                    value.length <= 200
            } &&
                it["conversationId"]
                    ?.toLongOrNull()
                    ?.let { id -> id >= 1 } == true &&
                recipient?.isNotEmpty() ==
                true &&
                recipient == it["recipientUserId"] &&
                (
                    raw["previewVersion"] != "1" ||
                        (raw["expiresAt"]?.toLongOrNull() ?: 0L) >
                        nowSeconds
                    )
        }
    }
}
