package expo.modules.capture

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * The camera screen's live-preview stand-in for fixture mode: a swatch of the same color
 * CaptureFixture gives the next photo, so the viewfinder agrees with the thumbnail the tap
 * produces.
 */
internal class CaptureFixturePreviewView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  /**
   * The nested LinearLayout depends on Android measuring and laying it out.
   */
  override val shouldUseAndroidLayout = true

  var label: String = "Simulated camera"
    set(value) {
      // Each assignment repaints, so the swatch and text track the latest props.
      field = value
      update()
    }

  var seq: Int = 0
    set(value) {
      field = value
      update()
    }

  private val title = TextView(context).apply {
    setTextColor(Color.WHITE)
    textSize = 22f
    gravity = Gravity.CENTER
  }

  private val detail = TextView(context).apply {
    setTextColor(Color.argb(204, 255, 255, 255))
    textSize = 15f
    gravity = Gravity.CENTER
  }

  init {
    addView(
      LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(title)
        addView(detail)
      },
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT,
      ),
    )
    // Shows the defaults before any prop arrives.
    update()
  }

  private fun update() {
    // seq + 1 matches the card CaptureFixture renders for the next tap. For example, seq 2 shows
    // color(3), the swatch tap 3 gets when no photo folder is set.
    setBackgroundColor(CaptureFixture.color(seq + 1))
    title.text = label
    detail.text = "Next photo: tap ${seq + 1}"
  }
}
