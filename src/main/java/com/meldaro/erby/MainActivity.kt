/*
 * Hosts the Flutter app; widget taps that open the app start this activity.
 */
package com.meldaro.erby

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
