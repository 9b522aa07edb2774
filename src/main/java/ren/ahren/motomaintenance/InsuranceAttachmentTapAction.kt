/*
 * Lists the two ways a tap on an insurance attachment can be handled.
 */
package ren.ahren.motomaintenance

enum class InsuranceAttachmentTapAction {
    FullscreenPreview,
    SystemViewer
}
