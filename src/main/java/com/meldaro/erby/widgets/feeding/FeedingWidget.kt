/*
 * Draws a home-screen widget for one profile's feeding record types, using the preferences that
 * HomeWidgetGlanceState exposes. provideGlance passes the current state to GlanceContent.
 * GlanceContent parses the theme and widget JSON, finds the profile bound to this widget id, and
 * returns early with a blank box, a customize prompt or a set-up prompt when data, profile or
 * record types are missing. Otherwise it shows either a time-limit screen or a row of round
 * record-type buttons above a bottom bar. That bar has pause/resume, timer and stop controls when
 * service data exists, and shows the time since the last record when none does. recordTypeView
 * sizes and colors each round button from the widget's exact size and the active service data, and
 * every tap is built through getOnClickAction.
 */
package com.meldaro.erby.widgets.feeding

import alarms.ExactAlarmPermission
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.Visibility
import androidx.glance.action.clickable
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentHeight
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import androidx.glance.visibility
import com.meldaro.erby.R
import com.meldaro.erby.widgets.HomeWidgetData
import com.meldaro.erby.widgets.NoOpAction
import com.meldaro.erby.widgets.WidgetTheme
import com.meldaro.erby.widgets.WidgetThemeData
import com.meldaro.erby.widgets.single_event.actionButton
import com.meldaro.erby.widgets.single_event.fontSize
import com.meldaro.erby.widgets.single_event.formatIntervalForLauncher
import com.meldaro.erby.widgets.single_event.getCurrentTheme
import com.meldaro.erby.widgets.single_event.getLocalServiceData
import com.meldaro.erby.widgets.single_event.getOnClickAction
import com.meldaro.erby.widgets.single_event.getTimerView
import com.meldaro.erby.widgets.single_event.isAtLeastApi31
import com.meldaro.erby.widgets.single_event.profileWidget
import com.meldaro.erby.widgets.single_event.recordTypeTitle
import com.meldaro.erby.widgets.single_event.widgetContainerCornerRadius
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import model.FeedingType
import model.ProfileData
import model.ServiceData

/**
 * Holds only padding constants; all displayed data is read again from the preference state on each
 * composition, so nothing carries over between updates.
 */
class FeedingWidget : GlanceAppWidget() {

    /**
     * Outer padding of the content, subtracted twice from both width and height in recordTypeView,
     * so changing it resizes every round button.
     */
    val borderPadding = 8.dp
    val profilePadding = 4.dp
    /**
     * Space around each round button, also subtracted twice per button in recordTypeView's size
     * formula.
     */
    val buttonPadding = 6.dp
    /**
     * Horizontal gap on both sides of the timer view, between the pause/resume and stop buttons.
     */
    val timerButtonsPadding = 12.dp

    /**
     * Exact mode makes LocalSize report the widget's actual size, which recordTypeView needs to
     * fit buttons to the available width and height.
     */
    override val sizeMode = SizeMode.Exact

    /**
     * Supplies the home_widget preference store that GlanceContent reads through currentState;
     * every key used below comes from it.
     */
    override val stateDefinition: GlanceStateDefinition<*>
        get() = HomeWidgetGlanceStateDefinition()

    /**
     * provideContent recomposes with the latest HomeWidgetGlanceState, so a preference update
     * redraws the widget without other calls.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceContent(context, id, currentState<HomeWidgetGlanceState>())
        }
    }

    /**
     * Picks one layout through early returns in a fixed order: no data, unknown profile, no record
     * types, then the limit or normal screen; later checks assume the earlier ones passed.
     */
    @SuppressLint("RestrictedApi")
    @Composable
    private fun GlanceContent(context: Context, id: GlanceId, currentState: HomeWidgetGlanceState) {
        val prefs = currentState.preferences

        // The theme is resolved before any branch, because every layout, including the blank one,
        // paints its background from it.
        val themeDataJson = prefs.getString("home_widget_theme_data", "")
        val themeData = WidgetThemeData.fromJsonString(themeDataJson)
        val currentTheme = getCurrentTheme(context, themeData)

        val dataJson = prefs.getString("home_widget_data", "")
        // A null result from parsing, whatever the cause, leads to the blank branch below.
        val data = HomeWidgetData.fromJsonString(dataJson)

        // No parsed data: a blank themed box whose tap carries empty action, record type and
        // profile values.
        if (data == null) {
            Box(
                modifier = GlanceModifier.fillMaxSize().then(widgetContainerCornerRadius())
                    .background(currentTheme.background).clickable(
                        getOnClickAction(context,
                            true,
                            "",
                            "",
                            "",
                            null,
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
            }
            // Stops here so that no later code runs with null data.
            return
        }

        // Each widget instance stores its chosen profile under its own key, e.g. widget id 42
        // reads "home_widget_42"; an id that is not an AppWidgetId reads "home_widget_-1", and a
        // missing key becomes an empty id.
        val profileId = prefs.getString(
            "home_widget_" + (if (id is AppWidgetId) id.appWidgetId else -1),
            null
        ) ?: ""

        // Only the first profile with a matching id is used, and only record types whose profileId
        // equals the stored id are shown.
        val profile = data.profiles.firstOrNull { it.id == profileId }
        val recordTypes = data.feedingTypes.filter { it.profileId == profileId }
        // The profile badge appears only when more than one profile exists, e.g. two profiles show
        // it and one hides it.
        val isShowName = data.profiles.size > 1
        val colorProvider = ColorProvider(currentTheme.text)

        // An unknown profile id shows a prompt to customize the widget instead of record data.
        if (profile == null) {
            Box(
                modifier = GlanceModifier.fillMaxSize().then(widgetContainerCornerRadius())
                    .background(currentTheme.background).clickable(
                        getOnClickAction(context,
                            true,
                            "",
                            "",
                            "",
                            null,
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    provider = ImageProvider(R.drawable.widget_customize_background),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Texts come from the localized strings map in the data JSON, with an English
                // fallback when a key is absent.
                val key = "common_widget_customize"
                val stringCustomize = data.strings[key]
                    ?: "Press and hold to customize the widget"
                Text(
                    stringCustomize,
                    modifier = GlanceModifier.padding(16.dp),
                    style = TextStyle(
                        textAlign = TextAlign.Center,
                        fontSize = fontSize(14),
                        fontWeight = FontWeight.Normal,
                        color = colorProvider
                    )
                )
            }
            return
        }

        // The profile exists but has no feeding types; the tap now carries the profile id.
        if (recordTypes.isEmpty()) {
            Box(
                modifier = GlanceModifier.fillMaxSize().then(widgetContainerCornerRadius())
                    .background(currentTheme.background).clickable(
                        getOnClickAction(context,
                            true,
                            "",
                            "",
                            profile.id,
                            null,
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    provider = ImageProvider(R.drawable.widget_customize_background),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                val key = "clock_message_set_up_launchpad_on_phone"
                val stringTrack = data.strings[key]
                    ?: "Set up the Launchpad widget on your phone to add records"
                Text(
                    stringTrack,
                    modifier = GlanceModifier.padding(16.dp),
                    style = TextStyle(
                        textAlign = TextAlign.Center,
                        fontSize = fontSize(16),
                        fontWeight = FontWeight.Normal,
                        color = colorProvider
                    )
                )
                // Box stacks its children, so the badge is drawn over the background image at the
                // top-left corner.
                if (isShowName) {
                    Box(
                        modifier = GlanceModifier.fillMaxSize().padding(profilePadding),
                        contentAlignment = Alignment.TopStart
                    ) {
                        profileWidget(
                            profile = profile,
                        )
                    }
                }
            }
            return
        }

        val buttonBackground = currentTheme.buttonBackground
        val buttonIconColor = currentTheme.buttonIcon

        // Locally stored service data is looked up before the synced one
        val localServiceData = recordTypes.firstNotNullOfOrNull {
            // Stops at the first record type that has locally stored service data for data.date,
            // so record type order decides which local entry wins.
            getLocalServiceData(prefs, it.id, data.date)
        }
        // Local data disables the round buttons and the bar buttons, and leaves the service id out
        // of the bar actions.
        val isLocalServiceData = localServiceData != null
        // Without local data, falls back to the first synced service entry of this profile whose
        // record type is one of the shown types.
        val serviceData = localServiceData ?: data.serviceData.firstOrNull { service ->
            service.profileId == profileId && recordTypes.any { it.id == service.recordTypeId }
        }
        // No service data counts as not paused, though the pause/resume controls are only drawn
        // when service data exists.
        val isPaused = serviceData?.isPaused ?: false

        // A missing key becomes an empty string, so the split below yields a list with no real
        // record type id.
        val timeLimit = prefs.getString("home_widget_time_limit_reached", "") ?: ""
        // The preference holds comma-separated record type ids, e.g. "a,b" gives ["a", "b"].
        val limitedRecordTypeIds = timeLimit.split(",")
        // The limit counts as reached when the service data says so or when any shown record type
        // id is in that list; both lead to the same screen.
        val isLimitReached = serviceData?.isTimeLimitReached == true || recordTypes.any {
            limitedRecordTypeIds.contains(it.id)
        }

        // The whole widget is one tap target; with the limit reached it sends "edit_record" with
        // the service's record type and id, otherwise an empty action.
        Box(
            modifier = GlanceModifier.fillMaxSize().then(widgetContainerCornerRadius())
                .background(currentTheme.background).clickable(
                    getOnClickAction(context,
                        true,
                        if (isLimitReached) "edit_record" else "",
                        serviceData?.recordTypeId ?: "",
                        profile.id,
                        serviceData?.id,
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            if (isLimitReached) {
                if (isShowName) {
                    Box(
                        modifier = GlanceModifier.fillMaxSize().padding(profilePadding),
                        contentAlignment = Alignment.TopStart
                    ) {
                        profileWidget(
                            profile = profile,
                        )
                    }
                }
                // Takes the first record type in list order that is either the service's type or
                // in the limited list, e.g. with types [x, y], service type y and list ["x"], x is
                // chosen.
                val limitedType = recordTypes.firstOrNull {
                    it.id == serviceData?.recordTypeId || limitedRecordTypeIds.contains(it.id)
                }
                Column(
                    modifier = GlanceModifier.padding(borderPadding),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (limitedType != null) {
                        // BitmapFactory.decodeFile returns null when the image cannot be read, and
                        // that null is passed on to recordTypeTitle.
                        recordTypeTitle(limitedType, true, BitmapFactory.decodeFile(limitedType.imagePath), colorProvider)
                    }
                    // The larger bottom padding separates the limit message from the "Open" label.
                    Box(modifier = GlanceModifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 20.dp)) {
                        val stringLimit = data.strings["status_bar_limit_reached_summary"] ?: "Time limit reached"
                        Text(
                            stringLimit,
                            style = TextStyle(
                                textAlign = TextAlign.Center,
                                fontSize = fontSize(18),
                                color = colorProvider
                            )
                        )
                    }
                    // The "Open" label has no click of its own; the tap on the surrounding root
                    // box handles it.
                    val stringOpen = data.strings["common_button_open"] ?: "Open"
                    Text(
                        stringOpen,
                        style = TextStyle(
                            textAlign = TextAlign.Center,
                            fontSize = fontSize(20),
                            fontWeight = FontWeight.Normal,
                            color = colorProvider
                        ),
                        maxLines = 2
                    )
                }
            } else {
                Column(
                    modifier = GlanceModifier.fillMaxHeight().padding(borderPadding),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // defaultWeight lets the button row take all height the bottom bar leaves
                    // free.
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().then(widgetContainerCornerRadius()).defaultWeight()
                            .background(currentTheme.eventButtonBackground),
                        verticalAlignment = Alignment.Vertical.CenterVertically
                    ) {
                        // One equally weighted cell per record type, matching recordTypeView's
                        // division of the width by typesCount.
                        recordTypes.forEach { recordType ->
                            Box(
                                modifier = GlanceModifier.defaultWeight().wrapContentHeight(),
                                contentAlignment = Alignment.TopCenter
                            ) {
                                Box(
                                    modifier = GlanceModifier.padding(buttonPadding),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Buttons are disabled while the service data comes from local storage
                                    recordTypeView(
                                        recordType,
                                        serviceData,
                                        profile,
                                        currentTheme,
                                        context,
                                        recordTypes.size,
                                        !isLocalServiceData
                                    )
                                }
                                // Marks the record type whose id equals its own selectedTypeId;
                                // the marker is drawn over the top of the cell because Box stacks
                                // its children.
                                if (recordType.id == recordType.selectedTypeId) {
                                    Box(modifier = GlanceModifier, contentAlignment = Alignment.TopCenter) {
                                        ComposableSingletonsFeedingWidget.lastIndicator()
                                    }
                                }
                            }
                        }
                    }
                    // Bottom bar: timer controls when service data exists, otherwise the
                    // last-record summary.
                    Box(modifier = GlanceModifier.padding(top = 4.dp).fillMaxWidth()) {
                        if (serviceData != null) {
                            Row(
                                modifier = GlanceModifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Vertical.CenterVertically
                            ) {
                                if (isShowName) {
                                    Box(modifier = GlanceModifier.padding(horizontal = profilePadding)) {
                                        profileWidget(
                                            profile = profile,
                                        )
                                    }
                                }
                                // This spacer and the one after the stop button have equal weight,
                                // so the controls group stays centered in the bar.
                                Box(modifier = GlanceModifier.defaultWeight()) {
                                }
                                // Shows resume when paused and pause otherwise; both pass false as
                                // getOnClickAction's second argument, while stop passes true.
                                if (isPaused) {
                                    actionButton(
                                        ImageProvider(R.drawable.ic24_play),
                                        !isLocalServiceData,
                                        getOnClickAction(context,
                                            false,
                                            "resume",
                                            serviceData.recordTypeId ?: "",
                                            profileId,
                                            if (isLocalServiceData) null else serviceData.id,
                                        ),
                                        buttonBackground,
                                        buttonIconColor,
                                        true
                                    )
                                } else {
                                    actionButton(
                                        ImageProvider(R.drawable.ic24_pause),
                                        !isLocalServiceData,
                                        getOnClickAction(context,
                                            false,
                                            "pause",
                                            serviceData.recordTypeId ?: "",
                                            profileId,
                                            if (isLocalServiceData) null else serviceData.id,
                                        ),
                                        buttonBackground,
                                        buttonIconColor,
                                        true
                                    )
                                }
                                Box(modifier = GlanceModifier.padding(horizontal = timerButtonsPadding)) {
                                    // getTimerView receives the strings map and theme along with
                                    // the service data it shows.
                                    getTimerView(serviceData, data.strings, currentTheme)
                                }
                                Box(modifier = GlanceModifier) {
                                    // Stop uses the service's record type id, or an empty id when
                                    // it has none.
                                    actionButton(
                                        ImageProvider(R.drawable.ic24_stop),
                                        !isLocalServiceData,
                                        getOnClickAction(context,
                                            true,
                                            "stop",
                                            serviceData.recordTypeId ?: "",
                                            profileId,
                                            if (isLocalServiceData) null else serviceData.id,
                                        ),
                                        buttonBackground,
                                        buttonIconColor,
                                        true
                                    )
                                }
                                Box(modifier = GlanceModifier.defaultWeight()) {
                                }
                            }
                        } else {
                            Box(contentAlignment = Alignment.CenterStart) {
                                // Invisible button keeps the row as high as the timer controls
                                Box(modifier = GlanceModifier.visibility(Visibility.Invisible)) {
                                    actionButton(
                                        ImageProvider(R.drawable.ic24_play),
                                        !isLocalServiceData,
                                        getOnClickAction(context,
                                            false,
                                            "",
                                            "",
                                            profileId,
                                            null,
                                        ),
                                        buttonBackground,
                                        buttonIconColor,
                                        true
                                    )
                                }
                                // Without exact-alarm permission the whole summary row sends
                                // "schedule_exact" with the first record type's id; with
                                // permission it has no click of its own and the root box action
                                // applies.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = if (!ExactAlarmPermission.canScheduleExactAlarms(context)) {
                                        GlanceModifier.fillMaxWidth().clickable(
                                            getOnClickAction(context,
                                                true,
                                                "schedule_exact",
                                                recordTypes.firstOrNull()?.id ?: "",
                                                profileId,
                                                null,
                                            )
                                        )
                                    } else {
                                        GlanceModifier.fillMaxWidth()
                                    }
                                ) {
                                    if (isShowName) {
                                        Box(modifier = GlanceModifier.padding(horizontal = profilePadding)) {
                                            profileWidget(
                                                profile = profile,
                                            )
                                        }
                                    }
                                    Row(
                                        modifier = GlanceModifier.padding(horizontal = 8.dp).defaultWeight(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // The column shows a title and, below it, the time since
                                        // the last record.
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            // Uses the first record type with both names replaced
                                            // by the "type_food" string; first() does not throw
                                            // here because an empty list already returned earlier.
                                            val feedingTitle = data.strings["type_food"] ?: "Feeding"
                                            recordTypeTitle(
                                                recordTypes.first().withNames(
                                                    feedingTitle,
                                                    feedingTitle
                                                ),
                                                false,
                                                null,
                                                colorProvider,
                                                0.dp
                                            )
                                            // Takes the date of the first record type in list
                                            // order that has one, not the most recent date across
                                            // all types.
                                            val lastRecordDate = recordTypes.firstOrNull {
                                                it.lastRecordDate != null
                                            }?.lastRecordDate
                                            if (lastRecordDate != null) {
                                                Row {
                                                    // Elapsed time in whole seconds, e.g. a record 90
                                                    // minutes ago gives 5400.
                                                    val interval = formatIntervalForLauncher(
                                                        (System.currentTimeMillis() - lastRecordDate.time) / 1000,
                                                        data.strings,
                                                        true
                                                    )
                                                    Text(
                                                        interval,
                                                        style = TextStyle(
                                                            textAlign = TextAlign.Center,
                                                            fontSize = fontSize(18),
                                                            color = colorProvider
                                                        ),
                                                        maxLines = 2
                                                    )
                                                    // A warning icon in the theme's error color follows
                                                    // the interval while exact alarms cannot be
                                                    // scheduled, matching the tappable row above.
                                                    if (!ExactAlarmPermission.canScheduleExactAlarms(context)) {
                                                        Image(
                                                            provider = ImageProvider(R.drawable.ic24_warning),
                                                            contentDescription = profile.name,
                                                            modifier = GlanceModifier.padding(start = 4.dp),
                                                            colorFilter = ColorFilter.tint(ColorProvider(currentTheme.error))
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // An invisible copy of the badge takes the same width as the
                                    // visible one on the left, which keeps the weighted title
                                    // centered.
                                    if (isShowName) {
                                        Box(
                                            modifier = GlanceModifier.padding(horizontal = profilePadding)
                                                .visibility(Visibility.Invisible)
                                        ) {
                                            profileWidget(
                                                profile = profile,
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
    }

    /**
     * Draws one round record-type button with its name below. Fill, tint and tap action depend on
     * whether serviceData belongs to this type, and the diameter depends on the widget size and
     * typesCount.
     */
    @Composable
    fun recordTypeView(
        widgetRecordType: FeedingType,
        serviceData: ServiceData?,
        profile: ProfileData,
        currentTheme: WidgetTheme,
        context: Context,
        typesCount: Int,
        isClickable: Boolean,
    ) {
        val textColor = ColorProvider(currentTheme.text)
        val profileId = profile.id
        // decodeFile yields null for an unreadable image; the button then shows only its colored
        // circle.
        val icon = BitmapFactory.decodeFile(widgetRecordType.imagePath)
        // Active only when the running service is this record type; null service data leaves every
        // button inactive.
        val isActive = serviceData?.recordTypeId == widgetRecordType.id

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The active button is filled with the type's color and inactive ones use it at 10%
            // alpha; parseColor throws IllegalArgumentException for a string it cannot parse.
            val background = if (isActive) {
                Color(android.graphics.Color.parseColor(widgetRecordType.colorHex))
            } else {
                Color(android.graphics.Color.parseColor(widgetRecordType.colorHex)).copy(alpha = 0.1f)
            }
            // Active buttons tint the icon with the theme timer color, and inactive ones with the
            // type's own color so it shows on the faint fill.
            val imageTint = if (isActive) {
                currentTheme.eventTimerIcon
            } else {
                Color(android.graphics.Color.parseColor(widgetRecordType.colorHex))
            }

            // Button size is limited by both the widget width and height
            val widgetSize = LocalSize.current
            // Width share per button, e.g. width 300dp with 3 types gives (300 - 16) / 3 - 12 ≈
            // 82.7dp.
            var buttonSize = (widgetSize.width - borderPadding * 2) / typesCount - buttonPadding * 2
            // Height cap, e.g. height 150dp gives (150 - 16) / 1.85 - 12 ≈ 60.4dp, so a 300×150
            // widget with 3 types uses 60.4dp buttons.
            val maxButtonSize = (widgetSize.height - borderPadding * 2) / 1.85f - buttonPadding * 2
            if (buttonSize >= maxButtonSize) {
                buttonSize = maxButtonSize
            }

            // The second argument is false only for a timer type while no service runs. With
            // nothing running the button sends "start" for its own type. While one runs, every
            // button sends "stop" for the running type, e.g. tapping B while A runs stops A.
            val isActiveAction = serviceData != null || !widgetRecordType.isTimer
            val onClickAction = getOnClickAction(context,
                isActiveAction,
                if (serviceData == null) "start" else "stop",
                serviceData?.recordTypeId ?: widgetRecordType.id,
                profileId,
                null,
            )

            // A corner radius of half the size turns the square into a circle.
            Box(
                modifier = GlanceModifier
                    .background(background)
                    .size(buttonSize)
                    .cornerRadius(buttonSize / 2)
                    .then(
                        if (isClickable)
                            GlanceModifier.clickable(
                                onClickAction,
                                if (!isAtLeastApi31()) R.drawable.glance_component_square_button_ripple else 0
                            )
                        else
                            GlanceModifier.clickable(
                                actionRunCallback<NoOpAction>(),
                                R.drawable.no_ripple
                            )
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (icon != null) {
                    // The icon is tinted with imageTint, which makes it a single flat color.
                    Image(
                        provider = ImageProvider(icon),
                        contentDescription = widgetRecordType.name,
                        modifier = GlanceModifier.padding(16.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(imageTint))
                    )
                }
            }
            // A null name shows "-", and long names are cut to one line so the buttons stay
            // aligned.
            Text(
                text = widgetRecordType.name ?: "-",
                modifier = GlanceModifier.padding(top = 6.dp),
                style = TextStyle(
                    textAlign = TextAlign.Center,
                    fontSize = fontSize(16),
                    fontWeight = FontWeight.Bold,
                    color = textColor,
                ),
                maxLines = 1
            )
        }
    }

}
