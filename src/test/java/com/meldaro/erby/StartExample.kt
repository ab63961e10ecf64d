/*
 * Drives HomeScreen in the order the widgets need: data first, then placing and updating each
 * widget, then reading its texts and following its taps.
 */
package com.meldaro.erby

import com.meldaro.erby.widgets.feeding.FeedingWidgetReceiver
import com.meldaro.erby.widgets.single_event.SingleEventWidgetReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start example (run by name, not part of the test suite): places one feeding widget
 * and one single-event widget, stores example/home_widget_data.json as the Flutter app does, sends
 * the update broadcast and prints what each widget shows and where each tap leads.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val home = HomeScreen()
        // Stored before show(), since the update broadcast that show() sends reads this data.
        home.store()
        val feeding = home.show(FeedingWidgetReceiver::class.java, "p1")
        val singleEvent = home.show(SingleEventWidgetReceiver::class.java, "sleep")
        for ((name, id) in listOf("Feeding widget" to feeding, "Single-event widget" to singleEvent)) {
            // Newlines inside a text are flattened so each widget prints on one line.
            println("$name $id shows: " + home.texts(id).joinToString(" | ") { it.replace('\n', ' ') })
            home.links(id).forEach { println("  a tap leads to $it") }
        }
    }
}
