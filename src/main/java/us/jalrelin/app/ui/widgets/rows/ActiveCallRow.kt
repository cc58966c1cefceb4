/*
 * Shows a one-line bar for one NexusCall, with a mute toggle, a label naming the other party or
 * the conference, and an end-call button. setCall stores the call, wires both buttons to
 * background requests and sets the label. A CallTimer callback reads the same call field and, once
 * the call has a connection time, rewrites the label with the elapsed time.
 */
package us.jalrelin.app.ui.widgets.rows

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.call.NexusCall
import nexus.call.helpers.ModifyActions
import nexus.call.methods.notifications.ByeNotify
import nexus.call.ui.views.CallTimer
import nexus.core.NCPCore
import us.jalrelin.app.R

/** Bar for the ongoing call with mute and hang-up buttons */
class ActiveCallRow(val ctx: Context) : LinearLayout(ctx) {
  val muteBtn = ImageView(ctx)
  val infoTv = TextView(ctx)
  val endCallBtn = ImageView(ctx)
  private var call: NexusCall? = null
  /**
   * Reads the call field again on each run, so a later setCall takes effect without a new timer;
   * while connectedAt is not positive it leaves the label alone.
   */
  private val mCallTimer = CallTimer {
    val call = call
    val title: String = if (call?.type?.isConference == true) {
      ctx.getString(nexus.call.R.string.conference_call)
    }
    else {
      (call?.participants ?: listOf()).firstOrNull {
        // Takes the first participant whose account differs from the current account; if there is
        // none, or it has no display name, the generic user string is used.
        it.account?.accountId !=
            NCPCore.getInstance().currentAccount?.accountId
      }?.account?.displayName ?: ctx.getString(R.string.user)
    }

    val connectedAt = call?.connectedAt ?: 0L
    if (connectedAt > 0L) {
      //real timer with duration
      val durationMillisecond = System.currentTimeMillis() - connectedAt
      // formatElapsedTime takes seconds: a call connected 65000 ms ago gives 65, shown as "title -
      // 01:05".
      val time = DateUtils.formatElapsedTime(durationMillisecond / 1000)
      infoTv.text = "$title - $time"
    }
  }

  init {
    setPadding(Theme.dp(20f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setBackgroundColor(ContextCompat.getColor(ctx, R.color.black))

    muteBtn.setImageResource(nexus.call.R.drawable.ic_mute)
    muteBtn.background = ViewUtils.getCircle(ContextCompat.getColor(ctx, R.color.grey_hard))
    muteBtn.setPadding(Theme.dp(7f), 0, Theme.dp(7f), 0)
    muteBtn.setColorFilter(Color.WHITE)
    addView(muteBtn, ViewUtils.linearParams(33, 33))

    infoTv.setTextColor(ContextCompat.getColor(ctx, R.color.dark_green))
    infoTv.setText(R.string.return_to_call)
    infoTv.textSize = 16f
    infoTv.gravity = Gravity.CENTER
    infoTv.typeface = Theme.font_2
    // Zero width with weight 1 lets the label fill the space left between the two fixed-size
    // buttons.
    addView(infoTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

    endCallBtn.setImageResource(nexus.call.R.drawable.ic_mute)
    endCallBtn.background = run {
      val bgColor = ContextCompat.getColor(ctx, nexus.wallet.R.color.red)
      ViewUtils.getCircle(bgColor)
    }

    endCallBtn.setImageResource(R.drawable.ic_call_end_black_24dp)
    endCallBtn.setPadding(Theme.dp(7f), 0, Theme.dp(7f), 0)
    endCallBtn.setColorFilter(Color.WHITE)
    addView(endCallBtn, ViewUtils.linearParams(33, 33))
  }

  /**
   * Pass null to unbind. The button look and listeners are set only here, so call it again
   * whenever the call's connection or mute state changes.
   */
  fun setCall(call: NexusCall?) {
    this.call = call
    // A null or zero connectedAt counts as not yet connected, so the timer stops and the label is
    // cleared before the name is set below.
    if ((call?.connectedAt ?: 0L) > 0L) {
      mCallTimer.start(1000L)
    }
    else {
      mCallTimer.cancel()
      infoTv.text = ""
    }
    if (call != null) {
      // When muted, the button is a white circle with a black icon and a tap unmutes; otherwise it
      // is grey with a white icon and a tap mutes.
      if (call.myEndpoint?.isAudioMuted == true) {
        muteBtn.background = ViewUtils.getCircle(ContextCompat.getColor(ctx, R.color.white))
        muteBtn.setColorFilter(Color.BLACK)
        muteBtn.setDebounceClickListener {
          // Call changes run on the IO dispatcher, off the main thread, and nothing here refreshes
          // the bar afterwards.
          CoroutineScope(Dispatchers.IO).launch {
            call.modify(ModifyActions.unMute)
          }
        }
      }
      else {
        muteBtn.background = ViewUtils.getCircle(ContextCompat.getColor(ctx, R.color.grey_hard))
        muteBtn.setColorFilter(Color.WHITE)
        muteBtn.setDebounceClickListener {
          CoroutineScope(Dispatchers.IO).launch { call.modify(ModifyActions.mute) }
        }
      }
      endCallBtn.setDebounceClickListener {
        CoroutineScope(Dispatchers.IO).launch {
          call.end(ByeNotify.DisconnectReason.normal)
        }
      }

      // For conferences this prefers the call type's name, while the timer writes the generic
      // conference string, so the label can change on the first tick.
      val text: String = if (call.type.isConference) {
        call.type.name ?: ctx.getString(nexus.call.R.string.conference_call)
      }
      else {
        call.participants.firstOrNull {
              it.account?.accountId != NCPCore.getInstance().currentAccount
                  ?.accountId
            }?.account?.displayName ?: ctx.getString(R.string
            .user)
      }
      infoTv.text = text
    }
    else {
      muteBtn.setOnClickListener(null)
      endCallBtn.setOnClickListener(null)
    }
  }
}
