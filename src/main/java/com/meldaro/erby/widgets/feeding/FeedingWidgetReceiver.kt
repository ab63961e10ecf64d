/*
 * Connects the feeding widget to BaseWidgetReceiver by supplying its FeedingWidget instance.
 */
package com.meldaro.erby.widgets.feeding

import com.meldaro.erby.widgets.BaseWidgetReceiver

class FeedingWidgetReceiver : BaseWidgetReceiver<FeedingWidget>() {
    override val glanceAppWidget = FeedingWidget()
}
