// Stand-in for android.graphics.pdf.PdfDocument under Robolectric, which makes no native document
// (its first page would throw "document is closed!"). Registered in robolectric.properties for the
// tests and the start. Each page gets a canvas that keeps the text drawn on it; writeTo writes a
// plain-text rendition of those pages, not a real PDF.
package com.example.cellsurvey.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class TextCanvas : Canvas() {
        val lines = mutableListOf<String>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { lines += text }
    }

    private val pages = mutableListOf<PdfDocument.PageInfo>()
    private val drawn = StringBuilder()
    private var current: Pair<PdfDocument.Page, TextCanvas>? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val canvas = TextCanvas()
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
        current = page to canvas
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val (p, canvas) = current ?: throw IllegalStateException("no page started")
        check(p === page) { "invalid page" }
        drawn.append("--- page ${page.info.pageNumber} (${page.info.pageWidth}x${page.info.pageHeight})\n")
        canvas.lines.forEach { drawn.append(it).append('\n') }
        pages += page.info
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) = out.write(("%PDF stand-in\n$drawn").toByteArray(Charsets.UTF_8))

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    /**
     * Unlike PdfDocument, closing does not stop later pages or writeTo, and writeTo runs even with
     * a page unfinished.
     */
    @Implementation
    fun close() { current = null }
}
