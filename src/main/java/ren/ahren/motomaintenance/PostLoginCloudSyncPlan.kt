/*
 * Closed set of four singleton sync plans, each fixing whether it auto-uploads and whether it
 * forces an overwrite; none of the four sets forceOverwrite.
 */
package ren.ahren.motomaintenance

internal sealed interface PostLoginCloudSyncPlan {
    val autoUploads: Boolean
    val forceOverwrite: Boolean

    data object Idle : PostLoginCloudSyncPlan {
        override val autoUploads = false
        override val forceOverwrite = false
    }

    data object Download : PostLoginCloudSyncPlan {
        override val autoUploads = false
        override val forceOverwrite = false
    }

    /**
     * The only plan whose autoUploads is true.
     */
    data object CreateUpload : PostLoginCloudSyncPlan {
        override val autoUploads = true
        override val forceOverwrite = false
    }

    data object PromptConflict : PostLoginCloudSyncPlan {
        override val autoUploads = false
        override val forceOverwrite = false
    }

    /**
     * The CREATE_ constants pair an expected version of 0 with force switched off.
     */
    companion object {
        const val CREATE_EXPECTED_VERSION: Long = 0L
        const val CREATE_FORCE: Boolean = false
    }
}
