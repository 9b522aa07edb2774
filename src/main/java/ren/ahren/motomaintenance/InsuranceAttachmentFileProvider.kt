/*
 * Subclasses the AndroidX FileProvider without overriding anything, giving insurance attachments
 * their own provider class.
 */
package ren.ahren.motomaintenance

import androidx.core.content.FileProvider

class InsuranceAttachmentFileProvider : FileProvider()
