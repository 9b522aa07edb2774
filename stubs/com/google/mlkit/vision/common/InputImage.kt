// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), which is not served here.
// Only fromFilePath, the member the fuel OCR calls, is written. The image is kept as a local file,
// which the tesseract-backed TextRecognizer reads.
package com.google.mlkit.vision.common

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(internal val file: File) {
    companion object {
        /**
         * A file:// Uri (or a bare path) is read in place; a content:// Uri is copied through the
         * context's ContentResolver into a temporary file in the cache directory.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
                return InputImage(File(uri.path ?: throw IOException("No path in $uri")))
            }
            val copy = File.createTempFile("ocr_input", null, context.cacheDir)
            copy.deleteOnExit()
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
            input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            return InputImage(copy)
        }
    }
}
