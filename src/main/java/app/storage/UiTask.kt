package app.storage

import android.app.Activity
import android.content.res.Configuration
import androidx.core.view.WindowCompat

/**
 * Work posted to the activity's decor view; [kind] selects it. Kind 0 applies [configuration] to
 * the window: light system bars (dark icons) by day, dark ones by night.
 */
class UiTask(
    private val kind: Int,
    private val activity: Activity,
    private val configuration: Configuration,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val night = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
                val window = activity.window
                val bars = WindowCompat.getInsetsController(window, window.decorView)
                bars.isAppearanceLightStatusBars = !night
                bars.isAppearanceLightNavigationBars = !night
            }
        }
    }
}
