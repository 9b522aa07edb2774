/*
 * Turns an image Uri into a FuelOcrResult. It loads the image on the IO dispatcher, then runs the
 * Chinese recognizer and then the Latin one on the same image. It merges the line texts of both,
 * normalizes them, drops blank lines and duplicates, and passes the list to FuelOcrService.parse.
 */
package ren.ahren.motomaintenance.ocr

import android.content.Context
import android.net.Uri

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FuelOcrService.recognize(
    context: Context,
    uri: Uri
): FuelOcrResult {
    // Read on Dispatchers.IO because fromFilePath reads the image from the Uri.
    val image = withContext(Dispatchers.IO) { InputImage.fromFilePath(context, uri) }

    val recognizedLines = run {
        val chineseRecognizer = TextRecognition.getClient(
            ChineseTextRecognizerOptions.Builder().build()
        )
        val chineseText = FuelOcrService.recognizeText(chineseRecognizer, image)
        val latinRecognizer = TextRecognition.getClient(
            TextRecognizerOptions.DEFAULT_OPTIONS
        )
        val latinText = FuelOcrService.recognizeText(latinRecognizer, image)
        val chineseLines = chineseText.textBlocks.flatMap { it.lines.map { line -> line.text } }
        val latinLines = latinText.textBlocks.flatMap { it.lines.map { line -> line.text } }
        // Chinese lines come before Latin lines, so distinct keeps the earlier Chinese copy of any
        // line that both recognizers produced.
        val rawLines = buildList {
            addAll(chineseLines)
            addAll(latinLines)
        }
        val normalizedLines = rawLines.map(::normalizeOcrText).filter { it.isNotBlank() }
        val cleanedLines = normalizedLines.distinct()
        // Without any usable line, fall back to the whole recognized text
        val finalLines = if (cleanedLines.isEmpty()) {
            // Chinese full text is preferred unless blank; this branch always yields exactly one
            // line, because its result is not filtered for blanks.
            val rawLine = chineseText.text.ifBlank { latinText.text }
            listOf(normalizeOcrText(rawLine))
        } else {
            cleanedLines
        }
        return@run finalLines
    }

    return FuelOcrService.parse(recognizedLines)
}
