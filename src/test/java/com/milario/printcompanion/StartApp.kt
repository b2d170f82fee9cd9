package com.milario.printcompanion

import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app the way Android launches it, with Robolectric as its host: MainActivity from the
 * launcher intent (with the `payload` extra when -Dpayload gives one), then prints what the screen
 * shows. Not a test; run it with `mvn -q test -Dtest=StartApp -Dpayload='<json>'`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // CATEGORY_LAUNCHER matches the intent the home screen sends.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A blank -Dpayload counts as none, so the sample receipt is shown.
        System.getProperty("payload")?.takeIf { it.isNotBlank() }?.let { intent.putExtra("payload", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // This prints the status, the printer and the preview, each followed by a blank line.
        for (id in intArrayOf(R.id.statusText, R.id.selectedPrinterText, R.id.receiptPreviewText)) {
            println(activity.findViewById<TextView>(id).text)
            println()
        }
    }
}
