// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text), whose recognizers are not
// served here and do not run on a JVM. process runs `tesseract <image> stdout -l <languages>` on
// the image file and returns its lines through a play-services Task.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val languages: String) : Closeable {
    private val executor = Executors.newSingleThreadExecutor()

    /** The task fails with the IOException when tesseract cannot run or exits with an error. */
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        executor.execute {
            try {
                source.setResult(read(image.file))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    override fun close() {
        executor.shutdown()
    }

    private fun read(image: File): Text {
        val errors = File.createTempFile("tesseract", ".log")
        try {
            val process = ProcessBuilder("tesseract", image.absolutePath, "stdout", "-l", languages)
                .redirectError(errors)
                .start()
            val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val exitCode = process.waitFor()
            if (exitCode != 0) throw IOException("tesseract exited with $exitCode: ${errors.readText().trim()}")
            // tesseract ends a block with a blank line. Its Chinese output puts spaces between Han
            // characters, which are dropped so words such as 金额 read as one word.
            val blocks = output.split(Regex("\\n\\s*\\n"))
                .map { block ->
                    block.lines()
                        .map { it.replace(Regex("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})"), "").trim() }
                        .filter { it.isNotEmpty() }
                }
                .filter { it.isNotEmpty() }
            return Text(
                text = blocks.flatten().joinToString("\n"),
                textBlocks = blocks.map { lines -> Text.TextBlock(lines.map { Text.Line(it) }) },
            )
        } finally {
            errors.delete()
        }
    }
}
