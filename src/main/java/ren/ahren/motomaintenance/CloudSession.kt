package ren.ahren.motomaintenance

/**
 * A signed-in cloud sync account. userId comes from the auth answer's `user` object; a blank
 * refreshToken means the session is used as stored, without refreshing.
 */
data class CloudSession(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
)
