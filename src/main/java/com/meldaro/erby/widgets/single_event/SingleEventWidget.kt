package com.meldaro.erby.widgets.single_event

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.wrapContentWidth
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.meldaro.erby.R
import com.meldaro.erby.widgets.HomeWidgetData
import com.meldaro.erby.widgets.WidgetTheme
import com.meldaro.erby.widgets.WidgetThemeData
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import model.FeedingType
import model.ProfileData
import model.ServiceData
import permissions.ExactAlarmPermission

class SingleEventWidget : GlanceAppWidget() {

    /**
     * Widget state comes from the home_widget plugin's preferences, which the app writes before
     * requesting an update.
     */
    override val stateDefinition: GlanceStateDefinition<*>
        get() = HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val state = currentState<HomeWidgetGlanceState>()
            GlanceContent(context, id, state)
        }
    }

    @SuppressLint("RestrictedApi")
    @Composable
    private fun GlanceContent(context: Context, id: GlanceId, state: HomeWidgetGlanceState) {
        val glancePrefs = state.preferences
        // The theme is read from the same preferences. A missing key is passed on as "".
        val themeData = WidgetThemeData.fromJsonString(glancePrefs.getString("home_widget_theme_data", ""))
        val theme: WidgetTheme = getCurrentTheme(context, themeData)

        // Until the app has written "home_widget_data", the widget is an empty tappable box that
        // opens customization.
        val data: HomeWidgetData? = HomeWidgetData.fromJsonString(glancePrefs.getString("home_widget_data", ""))
        if (data == null) {
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .then(widgetContainerCornerRadius())
                    .background(theme.background)
                    .clickable(
                        getOnClickAction(
                            context = context,
                            activateCustomization = true,
                            action = "",
                            recordTypeId = "",
                            profileId = "",
                            serviceId = null,
                        )
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // No widget data yet, the container stays empty
            }
            return
        }

        // The widget's chosen record type is stored per instance under
        // "home_widget_<appWidgetId>", so widget 42 reads "home_widget_42". A GlanceId that is not
        // an AppWidgetId falls back to -1 and reads "home_widget_-1".
        val widgetInstanceId = (id as? AppWidgetId)?.appWidgetId ?: -1
        val rtId = glancePrefs.getString("home_widget_$widgetInstanceId", null) ?: ""
        val recordType: FeedingType? = data.recordTypes.find { it.id == rtId }
        val profileId: String = recordType?.profileId ?: ""
        val profile: ProfileData? = data.profiles.find { it.id == profileId }

        val textColor = ColorProvider(theme.text)

        // An unset or unknown record type, or a profile missing from the payload, shows the
        // customize prompt instead of event content.
        if (recordType == null || profile == null) {
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .then(widgetContainerCornerRadius())
                    .background(theme.background)
                    .clickable(
                        getOnClickAction(
                            context = context,
                            activateCustomization = true,
                            action = "",
                            recordTypeId = "",
                            profileId = "",
                            serviceId = null,
                        )
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    provider = ImageProvider(R.drawable.widget_customize_background),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                Text(
                    modifier = GlanceModifier.padding(16.dp),
                    text = data.strings["common_widget_customize"] ?: "Press and hold to customize the widget",
                    style = TextStyle(
                        color = textColor,
                        fontSize = fontSize(14),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    ),
                )
            }
            return
        }

        // Service state saved locally for this record type and date overrides the payload's
        // serviceData. When it is present, every action below is sent without a serviceId and the
        // pause and stop buttons are hidden.
        val localServiceData = getLocalServiceData(glancePrefs, rtId, data.date)
        val isLocalServiceUpdated = localServiceData != null
        val service: ServiceData? = localServiceData ?: data.serviceData.find { it.id == rtId }
        val profilesSize = data.profiles.size
        val isPaused = service?.isPaused ?: false
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        val imageBitmap = BitmapFactory.decodeFile(recordType.imagePath)
        val closeButtonBackgroundColor = theme.buttonBackground
        val closeButtonIconColor = theme.buttonIcon
        // The time limit counts as reached if the service says so, or if rtId is one of the
        // comma-separated ids under "home_widget_time_limit_reached".
        val isTimeLimitReached = if (service != null && service.isTimeLimitReached) {
            true
        } else {
            val timeLimitReachedFromSharedPreferences = glancePrefs.getString("home_widget_time_limit_reached", "") ?: ""
            // This is an exact element match, not a substring test: "ab,c" contains "c" but not
            // "a".
            timeLimitReachedFromSharedPreferences.split(",").contains(rtId)
        }
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .then(widgetContainerCornerRadius())
                .background(theme.background)
                .clickable(
                    getOnClickAction(
                        context = context,
                        activateCustomization = true,
                        action = if (isTimeLimitReached) "edit_record" else "",
                        recordTypeId = rtId,
                        profileId = profileId,
                        serviceId = if (isLocalServiceUpdated) null else service?.serviceId,
                    )
                ),
        ) {
            // The profile badge appears only when there is more than one profile, since with a
            // single profile it adds nothing.
            if (profilesSize > 1) {
                Box(
                    modifier = GlanceModifier.fillMaxSize().padding(4.dp),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    profileWidget(profile)
                }
            }
            Box(
                modifier = GlanceModifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalAlignment = Alignment.Vertical.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The three branches are ranked. A reached time limit wins over a running
                    // service, and a running service wins over the idle start button. So a paused
                    // service with its limit reached still shows the limit message.
                    if (isTimeLimitReached) {
                        recordTypeTitle(
                            recordType = recordType,
                            isServiceActive = true,
                            iconBitmap = imageBitmap,
                            color = textColor,
                        )
                        Box(
                            modifier = GlanceModifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 16.dp)
                        ) {
                            Text(
                                text = data.strings["status_bar_limit_reached_summary"] ?: "Time limit reached",
                                style = TextStyle(
                                    color = textColor,
                                    fontSize = fontSize(18),
                                    textAlign = TextAlign.Center
                                )
                            )
                        }
                        Text(
                            text = data.strings["common_button_open"] ?: "Open",
                            style = TextStyle(
                                color = textColor,
                                fontSize = fontSize(20),
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center
                            ),
                            maxLines = 2,
                        )
                    } else if (service != null) {
                        getTimerView(
                            serviceData = service,
                            strings = data.strings,
                            theme = theme,
                            modifier = GlanceModifier.wrapContentWidth().padding(bottom = 16.dp),
                        )
                        Row(GlanceModifier.fillMaxWidth()) {
                            // Weighted spacers around the buttons
                            Box(GlanceModifier.defaultWeight()) {}

                            // Pause/resume button
                            val icon = if (isPaused) R.drawable.ic24_play else R.drawable.ic24_pause

                            actionButton(
                                imageId = ImageProvider(icon),
                                isVisible = !isLocalServiceUpdated,
                                action = getOnClickAction(
                                    context = context,
                                    activateCustomization = false,
                                    action = if (isPaused) "resume" else "pause",
                                    recordTypeId = rtId,
                                    profileId = profileId,
                                    serviceId = if (isLocalServiceUpdated) null else service.serviceId,
                                ),
                                backgroundColor = closeButtonBackgroundColor,
                                iconColor = closeButtonIconColor,
                            )
                            Box(GlanceModifier.defaultWeight()) {}

                            // Stop button
                            actionButton(
                                imageId = ImageProvider(R.drawable.ic24_stop),
                                isVisible = !isLocalServiceUpdated,
                                action = getOnClickAction(
                                    context = context,
                                    activateCustomization = true,
                                    action = "stop",
                                    recordTypeId = rtId,
                                    profileId = profileId,
                                    serviceId = if (isLocalServiceUpdated) null else service.serviceId,
                                ),
                                backgroundColor = closeButtonBackgroundColor,
                                iconColor = closeButtonIconColor,
                            )
                            Box(GlanceModifier.defaultWeight()) {}
                        }

                        recordTypeTitle(
                            recordType = recordType,
                            isServiceActive = true,
                            iconBitmap = imageBitmap,
                            color = textColor,
                        )
                    } else {
                        Box(
                            modifier = GlanceModifier.padding(16.dp)
                                .background(theme.eventButtonBackground)
                                .cornerRadius(100.dp)
                                .clickable(
                                    getOnClickAction(
                                        context = context,
                                        activateCustomization = !recordType.isTimer,
                                        action = "start",
                                        recordTypeId = rtId,
                                        profileId = profileId,
                                        serviceId = null,
                                    )
                                )
                        ) {
                            Image(
                                provider = ImageProvider(imageBitmap!!),
                                contentDescription = recordType.name,
                                colorFilter = ColorFilter.tint(ColorProvider(Color(recordType.colorHex.toColorInt())))
                            )
                        }
                        Box(
                            modifier = GlanceModifier.padding(top = 4.dp)
                        ) {
                            recordTypeTitle(
                                recordType = recordType,
                                isServiceActive = false,
                                iconBitmap = imageBitmap,
                                color = textColor,
                                4.dp,
                            )
                        }
                    }

                    // The elapsed-time row appears only in the idle state, when neither the time
                    // limit nor a service is active, and only if a start date is known.
                    if (!isTimeLimitReached && service == null) {
                        if (recordType.startDate != null) {
                            // Without the exact alarm permission the row leads to the permission request
                            Row(
                                modifier = if (ExactAlarmPermission.isGranted(context)) {
                                    GlanceModifier.padding(horizontal = 8.dp)
                                } else {
                                    GlanceModifier.padding(horizontal = 8.dp)
                                        .clickable(
                                            getOnClickAction(
                                                context = context,
                                                activateCustomization = true,
                                                action = "schedule_exact",
                                                recordTypeId = rtId,
                                                profileId = profileId,
                                                serviceId = null,
                                            )
                                        )
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(GlanceModifier.defaultWeight()) {
                                    Text(
                                        text = formatIntervalForLauncher(
                                            (System.currentTimeMillis() - recordType.startDate!!.time) / 1000,
                                            data.strings,
                                            false,
                                        ),
                                        style = TextStyle(
                                            color = textColor,
                                            fontSize = fontSize(16),
                                            textAlign = TextAlign.Center
                                        ),
                                        maxLines = 2,
                                    )
                                }
                                // The warning icon appears under the same condition that makes the
                                // row clickable.
                                if (!ExactAlarmPermission.isGranted(context)) {
                                    Image(
                                        provider = ImageProvider(R.drawable.ic24_warning),
                                        contentDescription = profile.name,
                                        modifier = GlanceModifier.padding(start = 4.dp),
                                        colorFilter = ColorFilter.tint(ColorProvider(theme.error)),
                                    )
                                }
                            }
                        }
                    }

                }
            }
        }
    }
}
