// Stand-in for com.masoudss.lib.utils.WaveGravity of the WaveformSeekBar library (no registry
// serves it): where the bars stand in the view's height.
package com.masoudss.lib.utils

enum class WaveGravity {
    CENTER
}
