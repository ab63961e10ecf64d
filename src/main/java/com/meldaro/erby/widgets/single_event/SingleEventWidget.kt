/*
 * Renders a Jetpack Glance home-screen widget for one tracked record type of one profile, and lets
 * the user start, pause, resume or stop its timer from the widget. All input comes from the
 * home_widget Glance state. provideGlance reads its SharedPreferences, which hold theme JSON,
 * widget data JSON, a record type id for each widget, a time-limit list and optional locally
 * stored service data. GlanceContent resolves these into one of several layouts and builds them
 * from the top-level composables for the avatar, timer, title and buttons. Every tap goes through
 * getOnClickAction, which either opens MainActivity with a deep link or runs the InteractiveAction
 * callback with that same link as a parameter, while the formatting helpers turn elapsed seconds
 * into timer and interval text.
 */
package com.meldaro.erby.widgets.single_event

import alarms.ExactAlarmPermission
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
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
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentWidth
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.meldaro.erby.MainActivity
import com.meldaro.erby.R
import com.meldaro.erby.widgets.HomeWidgetData
import com.meldaro.erby.widgets.InteractiveAction
import com.meldaro.erby.widgets.NoOpAction
import com.meldaro.erby.widgets.WidgetTheme
import com.meldaro.erby.widgets.WidgetThemeData
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import model.FeedingType
import model.ProfileData
import model.ServiceData
import org.json.JSONObject
import java.util.Date

/**
 * Glance widget whose whole content is recomposed from the home_widget preferences state whenever
 * provideGlance runs.
 */
class SingleEventWidget : GlanceAppWidget() {

    /**
     * Binds currentState in provideGlance to home_widget's preferences-backed state, so the keys
     * read in GlanceContent are the ones written through that library.
     */
    override val stateDefinition: GlanceStateDefinition<*>
        get() = HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Reads the current state inside the content lambda, so a state update recomposes the
            // layout with fresh preferences.
            GlanceContent(context, id, currentState<HomeWidgetGlanceState>())
        }
    }

    /**
     * Chooses one of three layouts and returns early from the first two: an empty container when
     * no data parses, a customize prompt when the record type or profile cannot be resolved, and
     * otherwise the full event view.
     */
    @SuppressLint("RestrictedApi")
    @Composable
    private fun GlanceContent(context: Context, id: GlanceId, state: HomeWidgetGlanceState) {
        val glancePrefs = state.preferences
        // A missing key falls back to an empty string, and a null parse result makes
        // getCurrentTheme use the default theme.
        val themeData = WidgetThemeData.fromJsonString(glancePrefs.getString("home_widget_theme_data", ""))
        val theme: WidgetTheme = getCurrentTheme(context, themeData)

        // Without parsed data only a blank, tappable container is drawn, and a tap opens
        // MainActivity with empty ids.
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

        // Each widget instance keeps its record type id under "home_widget_" plus its appWidgetId,
        // so widget 42 reads "home_widget_42". Ids that are not AppWidgetId use -1.
        val widgetInstanceId = (id as? AppWidgetId)?.appWidgetId ?: -1
        val rtId = glancePrefs.getString("home_widget_$widgetInstanceId", null) ?: ""
        // An unmatched or empty id leaves recordType null. In that case profileId becomes "" and
        // no profile matches, so both cases lead to the customize prompt.
        val recordType: FeedingType? = data.recordTypes.find { it.id == rtId }
        val profileId: String = recordType?.profileId ?: ""
        val profile: ProfileData? = data.profiles.find { it.id == profileId }

        val textColor = ColorProvider(theme.text)

        // This layout is reached when the widget has no stored record type or its record type or
        // profile is gone from the data. Tapping it opens the app with empty ids.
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
                // The background image is drawn first and stretched to fill the box, with the
                // prompt text over it.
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

        // Locally stored service data that has not expired at data.date takes precedence over the
        // synced serviceData list. When it is used, the buttons below are dimmed and disabled, and
        // no cloud service id is put into any link.
        val localServiceData = getLocalServiceData(glancePrefs, rtId, data.date)
        val isLocalServiceUpdated = localServiceData != null
        val service: ServiceData? = localServiceData ?: data.serviceData.find { it.recordTypeId == rtId }
        val profilesSize = data.profiles.size
        val isPaused = service?.isPaused ?: false
        // decodeFile yields null when the path cannot be decoded, so every use of imageBitmap
        // below handles null.
        val imageBitmap = BitmapFactory.decodeFile(recordType.imagePath)
        val buttonBackgroundColor = theme.buttonBackground
        val buttonIconColor = theme.buttonIcon
        // The limit counts as reached if the service flags it or if rtId is one of the
        // comma-separated ids stored in preferences. For example, "a,b" with rtId "b" gives true,
        // while "ab" does not match "a", because contains compares whole items.
        val isTimeLimitReached = if (service != null && service.isTimeLimitReached) {
            true
        } else {
            val timeLimitReachedFromSharedPreferences = glancePrefs.getString("home_widget_time_limit_reached", "") ?: ""
            timeLimitReachedFromSharedPreferences.split(",").contains(rtId)
        }
        // A tap on the whole widget opens MainActivity. Once the time limit is reached the link
        // carries edit_record instead of an empty action.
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
                        serviceId = if (isLocalServiceUpdated) null else service?.id,
                    )
                ),
        ) {
            // The profile avatar appears in the top-end corner only when the data holds more than
            // one profile.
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
                    // Three exclusive branches follow: time limit reached, a known service
                    // (running or paused), and idle with a start button.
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
                        // Shows the live or frozen timer for the current service above the control
                        // buttons.
                        getTimerView(
                            serviceData = service,
                            strings = data.strings,
                            theme = theme,
                            modifier = GlanceModifier.wrapContentWidth().padding(bottom = 16.dp),
                        )
                        // Three weighted spacers share the free width equally, so the two 60 dp
                        // buttons sit evenly spaced in the row.
                        Row(GlanceModifier.fillMaxWidth()) {
                            // Weighted spacers around the buttons
                            Box(GlanceModifier.defaultWeight()) {}

                            // Pause/resume button
                            val icon = if (isPaused) R.drawable.ic24_play else R.drawable.ic24_pause

                            // Pause and resume run through the InteractiveAction callback
                            // (activateCustomization is false), so they do not open the app. The
                            // icon shows what a tap does: play when paused, pause when running.
                            actionButton(
                                image = ImageProvider(icon),
                                isVisible = !isLocalServiceUpdated,
                                action = getOnClickAction(
                                    context = context,
                                    activateCustomization = false,
                                    action = if (isPaused) "resume" else "pause",
                                    recordTypeId = rtId,
                                    profileId = profileId,
                                    serviceId = if (isLocalServiceUpdated) null else service.id,
                                ),
                                backgroundColor = buttonBackgroundColor,
                                iconColor = buttonIconColor,
                            )
                            // The stop button, which follows, opens MainActivity with the stop
                            // link instead of running the callback.
                            Box(GlanceModifier.defaultWeight()) {}

                            // Stop button
                            actionButton(
                                image = ImageProvider(R.drawable.ic24_stop),
                                isVisible = !isLocalServiceUpdated,
                                action = getOnClickAction(
                                    context = context,
                                    activateCustomization = true,
                                    action = "stop",
                                    recordTypeId = rtId,
                                    profileId = profileId,
                                    serviceId = if (isLocalServiceUpdated) null else service.id,
                                ),
                                backgroundColor = buttonBackgroundColor,
                                iconColor = buttonIconColor,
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
                        // For timer record types activateCustomization is false, so start runs
                        // through the InteractiveAction callback. Other record types open
                        // MainActivity with the start link.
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
                            // Without a decoded icon the rounded start button is drawn empty but
                            // stays tappable.
                            if (imageBitmap != null) {
                                Image(
                                    provider = ImageProvider(imageBitmap),
                                    contentDescription = recordType.name,
                                    colorFilter = ColorFilter.tint(ColorProvider(Color(recordType.colorHex.toColorInt())))
                                )
                            }
                        }
                        Box(
                            modifier = GlanceModifier.padding(top = 4.dp)
                        ) {
                            // The idle title passes isServiceActive false, so no icon is drawn and
                            // the text is centered. It also uses 4 dp vertical padding instead of
                            // 12 dp.
                            recordTypeTitle(
                                recordType = recordType,
                                isServiceActive = false,
                                iconBitmap = imageBitmap,
                                color = textColor,
                                4.dp,
                            )
                        }
                    }

                    // The time-since-start row appears only in the idle branch and only when the
                    // record type has a start date.
                    if (!isTimeLimitReached && service == null) {
                        if (recordType.startDate != null) {
                            // Without the exact alarm permission the row leads to the permission request
                            Row(
                                modifier = if (ExactAlarmPermission.canScheduleExactAlarms(context)) {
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
                                    // The argument is in seconds since startDate. For example,
                                    // 5400 s gives hours 1 and minutes 30, and withStyles false
                                    // puts a line break before the ago text.
                                    Text(
                                        text = formatIntervalForLauncher(
                                            (System.currentTimeMillis() - recordType.startDate.time) / 1000,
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
                                // When exact alarms cannot be scheduled, a warning icon tinted
                                // with the theme error color marks the row that leads to the
                                // permission request.
                                if (!ExactAlarmPermission.canScheduleExactAlarms(context)) {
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

/**
 * A square 60 dp button (52 dp when small) with a tinted shape and icon. When isVisible is false
 * the button is drawn at half alpha and its taps never reach action.
 */
@Composable
fun actionButton(
    image: ImageProvider,
    isVisible: Boolean,
    action: Action,
    backgroundColor: Color?,
    iconColor: Color,
    isSmall: Boolean = false
) {
    Box(
        modifier = GlanceModifier
            .size(if (isSmall) 52.dp else 60.dp)
            .let { modifier ->
                if (isVisible)
                    // Below API 31 a square ripple drawable is passed, and from API 31 the
                    // resource id passed is 0.
                    modifier.clickable(action, if (!isAtLeastApi31()) R.drawable.glance_component_square_button_ripple else 0)
                else {
                    // Disabled buttons still register taps, but these go to NoOpAction with the
                    // no_ripple drawable instead of the given action.
                    modifier.clickable(actionRunCallback<NoOpAction>(actionParametersOf()), R.drawable.no_ripple)
                }
            }
            .let {
                // backgroundColor tints the button shape and iconColor tints the icon. With a
                // null backgroundColor no shape is drawn.
                if (backgroundColor == null) {
                    it
                } else {
                    it
                        .background(
                            ImageProvider(R.drawable.glance_component_btn_square),
                            alpha = if (isVisible) 1F else 0.5F,
                            colorFilter = ColorFilter.tint(ColorProvider(backgroundColor))
                        )
                }
            }
            .then(maybeRoundCorners(R.dimen.glance_component_square_icon_button_corners)),
        contentAlignment = Alignment.Center
    ) {
        // The icon is fixed at 36 dp, and its alpha follows isVisible so it dims together with the
        // background shape.
        Image(
            provider = image,
            contentDescription = null,
            alpha = if (isVisible) 1F else 0.5F,
            modifier = GlanceModifier.size(36.dp),
            colorFilter = ColorFilter.tint(ColorProvider(iconColor))
        )
    }
}

/**
 * From API 31 the container uses the system widget background radius, and on older versions a
 * fixed 16 dp radius.
 */
fun widgetContainerCornerRadius(): GlanceModifier {
    return if (isAtLeastApi31()) {
        GlanceModifier.cornerRadius(android.R.dimen.system_app_widget_background_radius)
    } else {
        GlanceModifier.cornerRadius(16.dp)
    }
}

// Corner radius from a dimension resource is only applied on API 31+.
private fun maybeRoundCorners(radiusResourceId: Int): GlanceModifier {
    return if (isAtLeastApi31()) GlanceModifier.cornerRadius(radiusResourceId) else GlanceModifier
}

/**
 * Build.VERSION_CODES.S is API level 31, the threshold every corner and ripple choice in this file
 * uses.
 */
fun isAtLeastApi31(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
}

// Text size that ignores the system font scale.
@Composable
fun fontSize(sp: Int): TextUnit {
    // Dividing by the system font scale cancels it out. For example, fontSize(14) at scale 1.25
    // returns 11.2 sp, which the system renders at the size of 14 unscaled sp.
    val fontScale = LocalContext.current.resources.configuration.fontScale
    return (sp / fontScale).sp
}

/**
 * A 36 dp avatar whose profile-colored background shows as a 2 dp ring around the image or
 * initial. profile.color must be non-null and a color string that parseColor accepts, or this
 * throws.
 */
@Composable
fun profileWidget(profile: ProfileData) {
    Box(
        modifier = GlanceModifier
            .size(36.dp)
            .cornerRadius(24.dp)
            .background(Color(android.graphics.Color.parseColor(profile.color!!)))
            .padding(2.dp),
        contentAlignment = Alignment.Center
    ) {
        // The inner box carries its own corner radius so the picture or letter is rounded inside
        // the colored ring.
        Box(modifier = GlanceModifier.cornerRadius(24.dp)) {
            getProfileWidget(profile)
        }
    }
}

/**
 * Uses the decoded profile image when imagePath is set and decodes, and otherwise falls back to
 * the name's first character in white.
 */
@Composable
private fun getProfileWidget(profile: ProfileData) {
    val profileImage = profile.imagePath?.let { BitmapFactory.decodeFile(it) }
    if (profileImage != null) {
        Image(
            provider = ImageProvider(profileImage),
            contentDescription = profile.name
        )
    } else {
        // take(1) on an empty name yields an empty string instead of failing.
        Text(
            text = profile.name.take(1),
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = fontSize(20),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            ),
            maxLines = 1
        )
    }
}

/**
 * Embeds a Chronometer RemoteViews layout for the service timer. It runs while the service is
 * active and shows fixed text with pause details while paused.
 */
@Composable
fun getTimerView(
    serviceData: ServiceData,
    strings: Map<String, String>,
    theme: WidgetTheme,
    modifier: GlanceModifier = GlanceModifier
) {
    val isPaused = serviceData.isPaused
    val packageName = LocalContext.current.packageName
    val remoteViews = RemoteViews(packageName, R.layout.widget_chronometer)
    remoteViews.setTextColor(
        R.id.chronometer,
        if (isPaused) theme.inactiveTimerTextInt else theme.textInt
    )
    // baseTime is used as already-elapsed milliseconds, and subtracting it from elapsedRealtime
    // gives the chronometer base. For example, 65000 ms sets the base 65 s back, so the
    // chronometer reads 01:05 and keeps counting from there.
    val elapsedMillis = serviceData.baseTime
    val baseTime = SystemClock.elapsedRealtime() - elapsedMillis
    // While paused, fixed text from formatDuration is shown. While running, "%s" lets the
    // Chronometer substitute its own formatted time.
    val timerText = if (isPaused) {
        formatDuration(elapsedMillis / 1000)
    } else {
        "%s"
    }
    val fontScale = LocalContext.current.resources.configuration.fontScale
    // The last argument starts the chronometer ticking only when the service is not paused.
    remoteViews.setChronometer(
        R.id.chronometer,
        baseTime,
        timerText,
        !isPaused
    )

    if (isPaused) {
        // The paused size is 18 sp divided by the font scale, the same scale cancelling as
        // fontSize, because RemoteViews text bypasses that helper.
        remoteViews.setTextViewTextSize(
            R.id.chronometer,
            TypedValue.COMPLEX_UNIT_SP,
            18f / fontScale
        )

        // The BottomCenter box stacks the chronometer with the paused label and the pause
        // interval. These are separated only by their top paddings of 20 dp and 36 dp.
        Box(contentAlignment = Alignment.BottomCenter) {
            AndroidRemoteViews(
                remoteViews = remoteViews
            )

            Text(
                text = strings["status_bar_timer_is_paused"] ?: "Is paused",
                modifier = GlanceModifier.padding(
                    start = 8.dp,
                    top = 20.dp,
                    end = 8.dp
                ),
                style = TextStyle(
                    color = ColorProvider(theme.text),
                    fontSize = fontSize(14)
                ),
                maxLines = 1
            )

            // With no pausedAt the interval line is omitted. appendAgo false drops both the ago
            // text and its separator, leaving only the duration since the pause.
            serviceData.pausedAt?.let {
                val currentTime = System.currentTimeMillis()
                val intervalString = formatIntervalForLauncher(
                    (currentTime - it.time) / 1000,
                    strings,
                    true,
                    false
                )
                Text(
                    text = intervalString,
                    modifier = GlanceModifier.padding(
                        top = 36.dp
                    ),
                    style = TextStyle(
                        color = ColorProvider(theme.text),
                        fontSize = fontSize(14)
                    ),
                    maxLines = 1
                )
            }
        }
    } else {
        // A running timer uses the larger 26 sp size, and only this branch applies the caller's
        // modifier.
        remoteViews.setTextViewTextSize(
            R.id.chronometer,
            TypedValue.COMPLEX_UNIT_SP,
            26f / fontScale
        )
        AndroidRemoteViews(
            remoteViews = remoteViews,
            modifier = modifier
        )
    }
}

/**
 * A single-line title row. The record type icon, tinted with its color, appears only in active
 * states, and verticalPadding defaults to 12 dp.
 */
@Composable
fun recordTypeTitle(
    recordType: FeedingType,
    isServiceActive: Boolean,
    iconBitmap: Bitmap?,
    color: ColorProvider,
    verticalPadding: Dp? = null
) {
    Row(
        modifier = GlanceModifier.padding(
            horizontal = 8.dp,
            vertical = verticalPadding ?: 12.dp
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is drawn only when the service is active and the bitmap decoded, and a 4 dp
        // spacer separates it from the text.
        if (isServiceActive && iconBitmap != null) {
            Image(
                provider = ImageProvider(iconBitmap),
                contentDescription = recordType.name,
                modifier = GlanceModifier.size(28.dp),
                colorFilter = ColorFilter.tint(
                    ColorProvider(Color(android.graphics.Color.parseColor(recordType.colorHex)))
                )
            )
            Box(modifier = GlanceModifier.width(4.dp)) {}
        }
        // A null title shows "-". The text is start-aligned next to an icon and centered when no
        // icon is drawn.
        Text(
            text = recordType.title ?: "-",
            style = TextStyle(
                color = color,
                fontSize = fontSize(20),
                fontWeight = FontWeight.Bold,
                textAlign = if (isServiceActive && iconBitmap != null) TextAlign.Start else TextAlign.Center
            ),
            maxLines = 1
        )
    }
}

/**
 * Builds the tap action from one deep link. Customization taps open MainActivity with the link as
 * intent data, and the others run InteractiveAction with the link and its key fields as
 * parameters.
 */
@Composable
fun getOnClickAction(
    context: Context,
    activateCustomization: Boolean,
    action: String,
    recordTypeId: String,
    profileId: String,
    serviceId: String?
): Action {
    // Ids are inserted without URL encoding. cloud_id is added only when serviceId is non-null.
    val deepLink =
        "waerby://widget?action_type=${action}&record_type_id=$recordTypeId&profile_id=$profileId${if (serviceId == null) "" else "&cloud_id=$serviceId"}"

    // The activity path sets the home_widget launch action and repeats profileId as the
    // profile_cloud_id extra next to the link.
    return if (activateCustomization) {
        val intent = Intent(context, MainActivity::class.java).apply {
            data = Uri.parse(deepLink)
            this.action = "es.antonborri.home_widget.action.LAUNCH"
            putExtra("profile_cloud_id", profileId)
        }

        actionStartActivity(intent)
    } else {
        // The callback path passes the full link plus action and record type id as separate
        // parameters. profileId and serviceId reach the callback only inside the link.
        actionRunCallback<InteractiveAction>(
            actionParametersOf(
                ActionParameters.Key<String>("uri_string") to deepLink,
                ActionParameters.Key<String>("action") to action,
                ActionParameters.Key<String>("record_type_id") to recordTypeId
            )
        )
    }
}

/**
 * Returns locally stored service data for a record type while it is still valid at date. Expired
 * or undated entries are deleted from preferences, and the function returns null.
 */
fun getLocalServiceData(
    prefs: SharedPreferences,
    recordTypeId: String,
    date: Date
): ServiceData? {
    val serviceDataString =
        prefs.getString("local_service_data_$recordTypeId", null).orEmpty()
    // A missing key becomes an empty string through orEmpty, so nothing is parsed and the function
    // returns null.
    if (serviceDataString.isNotEmpty()) {
        val serviceData = ServiceData.fromJson(JSONObject(serviceDataString))
        // Data stays valid while expiresAt is not earlier than date, so expiresAt at 10:05 checked
        // against 10:00 is returned. A null expiresAt or an earlier one falls through to removal,
        // which commit writes synchronously.
        if (serviceData.expiresAt != null && serviceData.expiresAt.time >= date.time) {
            return serviceData
        }
        // Stored data has expired.
        prefs.edit()
            .remove("local_service_data_$recordTypeId")
            .commit()
    }

    return null
}

/**
 * Formats seconds as a clock. For example, 3725 gives hours 1, minutes 2 and seconds 5, shown as "
 * 1:02:05", because %2d pads single-digit hours with a space. 125 gives "02:05".
 */
fun formatDuration(remaining: Long): String {
    val seconds = remaining % 60
    val minutes = (remaining / 60) % 60
    val hours = remaining / 3600

    return if (hours > 0) {
        String.format("%2d:%02d:%02d", hours, minutes, seconds)
    } else String.format("%02d:%02d", minutes, seconds)
}

/**
 * Turns a second count into a compact interval from the localized short unit strings, joined by
 * non-breaking spaces, with an optional ago suffix. Only the largest units are kept.
 */
fun formatIntervalForLauncher(
    timeSinceLastFeedingSec: Long,
    strings: Map<String, String>,
    withStyles: Boolean,
    appendAgo: Boolean = true
): String {
    // With appendAgo the ago text follows a non-breaking space when withStyles is true and a line
    // break otherwise. Without appendAgo both the ago text and the separator are empty.
    val ago = if (appendAgo) strings["common_interval_ago"] else ""
    val days = (timeSinceLastFeedingSec / (60 * 60 * 24)).toInt()
    val newLineSeparator = if (appendAgo) {
        if (withStyles) {
            "\u00a0"
        } else {
            "\n"
        }
    } else {
        ""
    }

    // Anything under 60 s is shown as less than one minute.
    return if (timeSinceLastFeedingSec < 60) {
        "<\u00a01\u00a0${strings["common_minute_short"]}$newLineSeparator$ago"
    } else {
        when {
            // More than 365 days collapses to more than one year.
            days > 365 -> {
                ">\u00a01\u00a0${strings["common_year_short"]}$newLineSeparator$ago"
            }

            // More than one day shows whole days only, so 3 days and 5 hours appear as 3 days.
            days > 1 -> {
                "${days}\u00a0${strings["common_days_short"]}$newLineSeparator$ago"
            }

            else -> {
                // Hours are taken modulo 24. In this branch days is 0 or 1, for example 93600 s
                // gives days 1 and hours 2, shown with both units, while exactly 86400 s shows
                // just one day.
                val hours = ((timeSinceLastFeedingSec / (60 * 60)) % 24).toInt()
                if (days > 0) {
                    if (hours == 0) {
                        "${days}\u00a0${strings["common_days_short"]}$newLineSeparator$ago"
                    } else {
                        "${days}\u00a0 ${strings["common_days_short"]}\u00a0$hours\u00a0${strings["common_hour_short"]}$newLineSeparator$ago"
                    }
                } else {
                    // Under a day, hours and minutes are combined. For example, 5400 s gives 1 h
                    // 30 min, 3600 s gives 1 h alone, and 300 s gives 5 min.
                    val minutes = ((timeSinceLastFeedingSec / 60) % 60).toInt()
                    if (hours > 0) {
                        if (minutes == 0) {
                            "${hours}\u00a0${strings["common_hour_short"]}$newLineSeparator$ago"
                        } else {
                            "${hours}\u00a0${strings["common_hour_short"]}\u00a0$minutes\u00a0${strings["common_minute_short"]}$newLineSeparator$ago"
                        }
                    } else {
                        "$minutes\u00a0${strings["common_minute_short"]}$newLineSeparator$ago"
                    }
                }
            }
        }
    }
}

/**
 * Picks the theme. Null data gives the default theme, "theme_system" follows the device night
 * mode, a key equal to the dark theme's key selects dark, and any other key selects light.
 */
fun getCurrentTheme(context: Context, themeData: WidgetThemeData?): WidgetTheme {
    return when {
        (themeData == null) -> WidgetTheme.default()
        themeData.themeKey == "theme_system" -> {
            // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits, so only
            // UI_MODE_NIGHT_YES selects the dark theme.
            if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                themeData.darkTheme
            } else {
                themeData.lightTheme
            }
        }

        // An explicit theme key is compared with the dark theme's own key instead of a fixed
        // string, and any other value falls back to the light theme.
        themeData.themeKey == themeData.darkTheme.key -> themeData.darkTheme
        else -> themeData.lightTheme
    }
}
