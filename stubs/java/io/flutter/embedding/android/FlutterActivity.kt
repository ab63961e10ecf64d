// Stand-in for Flutter's embedding (not served here): FlutterActivity as a plain Activity. The
// Flutter engine is a host that is not rebuilt here.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
