// Stand-in for ML Kit's TextRecognition entry point (com.google.mlkit.vision.text), which is not
// served here. getClient hands back a TextRecognizer that runs Debian's tesseract.
package com.google.mlkit.vision.text

/** The options of the stand-in: which tesseract languages a recognizer reads with. */
abstract class RecognizerOptions internal constructor(internal val languages: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: RecognizerOptions): TextRecognizer = TextRecognizer(options.languages)
}
