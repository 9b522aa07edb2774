// Stand-in for ML Kit's Latin text recognizer options (com.google.mlkit.vision.text.latin), which
// are not served here: DEFAULT_OPTIONS reads Latin script with tesseract's English model.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.RecognizerOptions

class TextRecognizerOptions private constructor() : RecognizerOptions("eng") {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
