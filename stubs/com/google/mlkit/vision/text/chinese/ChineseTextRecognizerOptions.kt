// Stand-in for ML Kit's Chinese text recognizer options (com.google.mlkit.vision.text.chinese),
// which are not served at any version: reads Chinese and Latin text with tesseract's chi_sim+eng.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.RecognizerOptions

class ChineseTextRecognizerOptions private constructor() : RecognizerOptions("chi_sim+eng") {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
