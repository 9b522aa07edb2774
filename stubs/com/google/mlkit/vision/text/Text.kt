// Stand-in for ML Kit's recognized Text (com.google.mlkit.vision.text), which is not served here.
// Only the members the fuel OCR reads: the full text, its blocks and each block's lines.
package com.google.mlkit.vision.text

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String)
}
