/*
 * Connects the single-event widget to BaseWidgetReceiver by supplying its SingleEventWidget
 * instance.
 */
package com.meldaro.erby.widgets.single_event

import com.meldaro.erby.widgets.BaseWidgetReceiver

class SingleEventWidgetReceiver : BaseWidgetReceiver<SingleEventWidget>() {
    override val glanceAppWidget = SingleEventWidget()
}
