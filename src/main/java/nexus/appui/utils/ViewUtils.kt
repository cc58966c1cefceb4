/*
 * Gathers stateless UI helpers into one singleton: layout-parameter factories, shape and state
 * drawables, sRGB-correct color interpolation, letter or icon avatars, prebuilt dialogs, keyboard
 * control, connectivity checks and locale switching. Most helpers build a fresh object per call
 * and read colors and dialog styles from Theme, so their output follows whatever theme is active
 * at call time. The only shared mutable state is the color generator, which the avatar builders
 * set lazily on first use and then reuse. getAvatarDrawable, and through it getEmptyAvatar and
 * loadAvatar, needs AppUIController.application to be non-null before it is called.
 */
package nexus.appui.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout

import java.util.ArrayList
import java.util.Locale
import java.util.UUID

import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nexus.appui.AppUIController
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.ui.RadialProgressView
import nexus.core.NCPCore
import nexus.core.controllers.file

object ViewUtils {
  /**
   * Null until the first getAvatarDrawable or getTextDrawable call sets it to the MATERIAL
   * generator; never reset, so every later avatar uses the same generator and the same text maps
   * to the same color.
   */
  private var generator : TextDrawable.ColorGenerator?=null

  /**
   * In these factories -1 is LayoutParams.MATCH_PARENT and -2 is WRAP_CONTENT, so the name reads
   * width then height.
   */
  @JvmStatic fun linearMatchWrap() = LinearLayout.LayoutParams(-1, -2)
  @JvmStatic fun linearWrapWrap() = LinearLayout.LayoutParams(-2, -2)
  @JvmStatic fun linearMatchMatch() = LinearLayout.LayoutParams(-1, -1)
  @JvmStatic fun linearWrapMatch() = LinearLayout.LayoutParams(-2, -1)
  @JvmStatic fun linearParams(width: Int, height: Int) = LinearLayout.LayoutParams(Theme.dp(width) , Theme.dp(height))
  /**
   * Unlike the two-argument overload, width and height pass through unchanged, so callers give
   * pixels or the -1/-2 constants.
   */
  @JvmStatic fun linearParams(width: Int, height: Int,weight: Float) = LinearLayout.LayoutParams(width, height,weight)

    @JvmStatic fun frameMatchWrap() = FrameLayout.LayoutParams(-1, -2)
    @JvmStatic fun frameMatchWrap(gravity: Int) = FrameLayout.LayoutParams(-1, -2, gravity)
    @JvmStatic fun frameWrapWrap() = FrameLayout.LayoutParams(-2, -2)
    @JvmStatic fun frameWrapWrap(gravity: Int) = FrameLayout.LayoutParams(-2, -2, gravity)
  @JvmStatic fun frameMatchMatch() = FrameLayout.LayoutParams(-1, -1)
  @JvmStatic fun frameParams(width: Int, height: Int) = FrameLayout.LayoutParams(Theme.dp(width) , Theme.dp(height))
  @JvmStatic fun frameParams(width: Int, height: Int, gravity: Int) = FrameLayout.LayoutParams(Theme.dp(width) , Theme.dp(height),gravity)
  /**
   * Raw pixel or -1/-2 sizes, for callers that have already computed pixels.
   */
  @JvmStatic fun frameNoDp(width: Int, height: Int, gravity: Int) = FrameLayout.LayoutParams(width,height,gravity)

  @JvmStatic fun cardMatchWrap() = FrameLayout.LayoutParams(-1, -2)
  @JvmStatic fun scrollMatchMatch() = FrameLayout.LayoutParams(-1, -1)
  @JvmStatic fun scrollMatchWrap() = FrameLayout.LayoutParams(-1, -2)

  @JvmStatic fun coordinatMatchMatch() = CoordinatorLayout.LayoutParams(-1, -1)
   @JvmStatic fun coordinatWrapWrap() = CoordinatorLayout.LayoutParams(-2, -2)
  @JvmStatic fun coordinatMatchWrap() = CoordinatorLayout.LayoutParams(-1, -2)
   /**
    * Raw sizes, without the Theme.dp call that coordinatParams makes.
    */
   @JvmStatic fun coordinatNoDp(width: Int, height: Int) = CoordinatorLayout.LayoutParams(width, height)
  @JvmStatic fun coordinatParams(width: Int, height: Int) = CoordinatorLayout.LayoutParams(Theme.dp(width) , Theme.dp(height))

  @JvmStatic fun appBarMatchWrap() = AppBarLayout.LayoutParams(-1, -2)

@JvmStatic
fun getCircle(color:Int):Drawable{
    val badge = ShapeDrawable(OvalShape())
    badge.paint.color = color
    return badge
}

    @JvmStatic
    fun getRect(color:Int,radius: Int): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setColor(color)
        shape.cornerRadius = radius.toFloat()
        return shape
    }

    @JvmStatic
    fun getRect(color:Int,radius: Int,strokeColor: Int): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setColor(color)
        shape.cornerRadius = radius.toFloat()
        // Stroke width is a fixed 3 pixels whatever the screen density; use the overload taking
        // strokeWidth to choose it.
        shape.setStroke(3, strokeColor)
        return shape
    }

 @JvmStatic
    fun getRect(color:Int,top_left: Int,top_right: Int,bottom_right: Int,bottom_left: Int): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setColor(color)
        // GradientDrawable wants eight values, an x and a y radius per corner in the order
        // top-left, top-right, bottom-right, bottom-left; each corner gets the same value for
        // both, giving circular corners.
        shape.cornerRadii = floatArrayOf(top_left.toFloat(), top_left.toFloat(),
                        top_right.toFloat(), top_right.toFloat(),
                        bottom_right.toFloat(), bottom_right.toFloat(),
                        bottom_left.toFloat(), bottom_left.toFloat())
        return shape
    }

 @JvmStatic
    fun getCircle(color:Int, strokeColor:Int):Drawable{
        val shape = GradientDrawable()
     shape.shape = GradientDrawable.OVAL
        shape.setColor(color)
       shape.setStroke(Theme.dp(1f),strokeColor)
        return shape
    }


    @JvmStatic
    fun getRect(color:Int,radius: Int,strokeColor: Int,strokeWidth:Int): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setColor(color)
        shape.cornerRadius = radius.toFloat()
        shape.setStroke(strokeWidth, strokeColor)
        return shape
    }

    @JvmStatic
    fun getRect(topColor:Int,bottomColor:Int,top_left: Int,top_right: Int,bottom_right: Int,bottom_left: Int): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // With the default TOP_BOTTOM orientation, the first color fills the top edge and the
        // second the bottom.
        shape.gradientType = GradientDrawable.LINEAR_GRADIENT
        shape.colors = intArrayOf(topColor, bottomColor)
        shape.cornerRadii = floatArrayOf(top_left.toFloat(), top_left.toFloat(),
                        top_right.toFloat(), top_right.toFloat(),
                        bottom_right.toFloat(), bottom_right.toFloat(),
                        bottom_left.toFloat(), bottom_left.toFloat())
        return shape
    }

    //------- Factor = Start(0.0) ... End(1.0)
    fun evaluate(fraction: Float, startValue: Any, endValue: Any): Int {
        val startInt = startValue as Int
        var startA = (startInt shr 24 and 0xff) / 255.0f
        var startR = (startInt shr 16 and 0xff) / 255.0f
        var startG = (startInt shr 8 and 0xff) / 255.0f
        var startB = (startInt and 0xff) / 255.0f
        val endInt = endValue as Int
        var endA = (endInt shr 24 and 0xff) / 255.0f
        var endR = (endInt shr 16 and 0xff) / 255.0f
        var endG = (endInt shr 8 and 0xff) / 255.0f
        var endB = (endInt and 0xff) / 255.0f

        startR = EOCF_sRGB(startR)
        startG = EOCF_sRGB(startG)
        startB = EOCF_sRGB(startB)
        endR   = EOCF_sRGB(endR)
        endG   = EOCF_sRGB(endG)
        endB   = EOCF_sRGB(endB)
        var a:Float = startA + fraction * (endA - startA)
        val r:Float = startR + fraction * (endR - startR)
        val g:Float = startG + fraction * (endG - startG)
        val b:Float = startB + fraction * (endB - startB)

        a *=  255.0f
        val rnew = OECF_sRGB(r) * 255.0f
        val gnew = OECF_sRGB(g) * 255.0f
        val bnew = OECF_sRGB(b) * 255.0f

        // Each channel is rounded to the nearest integer before shifting; fractions outside 0..1
        // can push a channel past 255 and spill into its neighbor.
        return Math.round(a) shl 24 or (Math.round(rnew) shl 16) or (Math.round(gnew) shl 8) or Math.round(bnew)
    }

    private fun OECF_sRGB(linear:Float):Float {
        // Linear to sRGB encoding: a straight 12.92 slope near black, otherwise a power curve
        // whose exponent is the float value of 1/2.4.
        return if (linear <= 0.0031308f) 12.92f * linear else (Math.pow(linear.toDouble(), 0.4166666567325592) * 1.055f - 0.055f).toFloat()
    }

    private fun EOCF_sRGB(srgb:Float):Float {
        // sRGB to linear decoding, the inverse of OECF_sRGB: divide by 12.92 near black, otherwise
        // raise to the power 2.4.
        return if (srgb <= 0.04045f) srgb / 12.92f else Math.pow(((srgb + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()
    }

  @JvmStatic
  fun selectableBorderlessId(context: Context): Int {
        val outValue = TypedValue()
        // Passing true follows attribute references so resourceId holds the final drawable id; it
        // stays 0 if the theme does not define the attribute.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        return outValue.resourceId
    }

    @JvmStatic
    fun selectableResId(context: Context): Int {
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        return outValue.resourceId
    }

  @JvmStatic
  fun makeSelector(defaultColor: Int, pressedColor: Int, borderColor: Int): StateListDrawable {
        val defDrawable = GradientDrawable()
        defDrawable.shape = GradientDrawable.RECTANGLE
        defDrawable.setColor(defaultColor)
        defDrawable.setStroke(dp(1f), borderColor)
        defDrawable.cornerRadius = dp(5f).toFloat()

        val pressDrawable = GradientDrawable()
        pressDrawable.shape = GradientDrawable.RECTANGLE
        pressDrawable.setColor(pressedColor)
        pressDrawable.setStroke(dp(1f), borderColor)
        pressDrawable.cornerRadius = dp(5f).toFloat()

        val res = StateListDrawable()
        // StateListDrawable uses the first state set that matches, and an empty set matches
        // everything, so the pressed entry must be added before the default one.
        res.addState(intArrayOf(android.R.attr.state_pressed), pressDrawable)
        res.addState(intArrayOf(), defDrawable)
        return res
    }

  @JvmStatic
  fun getEmptyAvatar(text:String?):Drawable {
        // Null, empty or "+"-prefixed text gets the generic person icon; any other text gets
        // initials.
        return if (TextUtils.isEmpty(text) || text?.startsWith("+") == true) {
            getAvatarDrawable(text)
        } else {
            getTextDrawable(text)
        }
    }

  @JvmStatic
  fun getAvatarDrawable(text:String?=null):Drawable {
        if (generator == null)
            generator = TextDrawable.ColorGenerator.MATERIAL

      // Without text a fresh random UUID seeds the color, so each such call can yield a different
      // color.
      val text = text?: UUID.randomUUID().toString()
     val color = generator?.getColor(text)
     val circle = getCircle( color?:Color.GREEN)
     // The icon is tinted black on dark themes and white otherwise; if it cannot be loaded the
     // circle itself is used in its place.
     val icon =  getMenuIcon(
          R.drawable.ic_default_avatar,
         if(Theme.isDark())Color.BLACK else Color.WHITE,
         AppUIController.application!!
      )?:circle
     val inset = InsetDrawable(icon,dp(9f),dp(9f),dp(9f),dp(9f))
     // The circle is drawn first and the inset icon on top, with Theme.dp(9f) inset on every side.
     return LayerDrawable(arrayOf(circle,inset))
    }

  @JvmStatic
  fun getTextDrawable(txt:String?):Drawable {
        if (generator == null)
            generator = TextDrawable.ColorGenerator.MATERIAL
        // Empty or null text becomes "#", so txt[0] below always has a character.
        val txt = if (TextUtils.isEmpty(txt))"#"else txt!!
        val color = generator!!.getColor(txt)
        val arr = txt.split(" ").toTypedArray()
        // Two initials come from the first two space-separated words when both are non-empty, e.g.
        // "Ann Lee Smith" gives "AL"; otherwise only the first character of the whole text is
        // used, e.g. "Ann" gives "A".
        return if(arr.size>=2&&arr[0].isNotEmpty()&&arr[1].isNotEmpty()) {
            TextDrawable.getTextDrawable("${arr[0][0]}${arr[1][0]}", color)
        }else TextDrawable.getTextDrawable(txt[0].toString(), color)
    }

  @JvmStatic
  fun getBitmap(vectorDrawable: Drawable): Bitmap {
        // The drawable must report a positive intrinsic width and height, since createBitmap
        // throws for sizes of zero or less.
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds are set to the full bitmap so the drawable fills it instead of drawing at its
        // previous bounds.
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return bitmap
    }

    @JvmStatic
    fun isInternetConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From Android Q the active network's capabilities decide; a network with only other
        // transports, or no active network at all, counts as offline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Before Q the deprecated NetworkInfo path is used, and any exception from it is
            // logged and treated as offline.
            try {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                    Log.i("NetworkStatus", "Network is available : true")
                    return true
                }
            } catch (e: Exception) {
                Log.i("NetworkStatus", "" + e.message)
            }
            return false
        }
    }

  /**
   * Returns the dialog created but not shown, and not cancelable by back press or outside touch,
   * so the caller must both show it and dismiss it.
   */
  fun getProgressDialog(context: Context):AlertDialog {
      val builder = AlertDialog.Builder(context, Theme.getDialogTheme())
      builder.setCancelable(false)
      val p: Int = Theme.dp(10f)
      val layout = LinearLayout(context)
      layout.setPadding(p, p, p, p)
      layout.orientation = LinearLayout.HORIZONTAL
      layout.gravity = Gravity.CENTER_VERTICAL
      val progress = RadialProgressView(context)
      progress.rotationTime = 1500f
      progress.risingTime = 450f
      progress.setSize(Theme.dp(38f))
      layout.addView(progress, LinearLayout.LayoutParams(Theme.dp(42f), Theme.dp(42f)))
      val tv = TextView(context)
      tv.setText(R.string.loading)
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
      tv.setPadding(p, 0, 0, 0)
      tv.setTextColor(Theme.getColor("key_rowTextBlack"))
      layout.addView(tv, linearWrapWrap())
      builder.setView(layout)
      return  builder.create()
  }

  @JvmStatic
  fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // DENSITY_DEFAULT is 160 dpi, so 10 dp on a 480 dpi screen gives 10 × 3 = 30 pixels.
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

/**
 * Tints the icon with the current action bar text color.
 */
@JvmStatic fun getMenuIcon(resId: Int,context: Context):Drawable? =
  Theme.getColor("key_actionBarText").let{c->
      getMenuIcon(resId, c,context)
  }

  fun getMenuIcon(resId: Int,color: Int,context: Context):Drawable? {
      val icon = AppCompatResources.getDrawable(context, resId)
      // SRC_IN keeps the icon's alpha shape and replaces its colors with the given color; a
      // missing resource returns null without tinting.
      icon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
      return icon
  }

  @JvmStatic
  fun showColorPicker(context:Context,defaultColor: Int,  listener: ColorPickerView.ColorListener?){
      val picker = ColorPickerView(context)
      picker.setColor(defaultColor)
      val builder = AlertDialog.Builder(context, Theme.getDialogTheme())
      builder.setView(picker)
      // The listener receives the picker's color only when OK is pressed; Cancel just closes the
      // dialog.
      builder.setPositiveButton(R.string.ok) { _,_ ->
          listener?.onColorSelected(picker.color)
      }
      builder.setNegativeButton(R.string.cancel){ dialog,_ ->
          dialog.dismiss()
      }
      builder.create().show()


  }

  fun getDivider(): Drawable {
        val badge = ShapeDrawable(RectShape())
        // Intrinsic height 1 makes the divider one pixel tall wherever the container uses
        // intrinsic size.
        badge.intrinsicHeight = 1
        badge.paint.color = Theme.getColor("key_dividerGrey")
        return badge
    }

  fun getAllCountries(context: Context): List<Country> {
        val allCountriesList = ArrayList<Country>()
      val cSringsArrayOfStrings = context.resources.getStringArray(R.array.CountryCodes)
        val cStringsStringList = listOf(*cSringsArrayOfStrings)
      for (country_item in cStringsStringList) {
            // Each array entry must hold at least two comma-separated fields, the first stored as
            // numberCode and the second as code; an entry with fewer fields throws
            // IndexOutOfBoundsException.
            val cty = country_item.split(",").toTypedArray()
            val country = Country()
          country.numberCode = cty[0]
          country.code = cty[1]
            allCountriesList.add(country)
        }
     return allCountriesList
    }

    @JvmStatic
    fun hideSoftKeyboard(mContext: Context, view: View) {
        val mgr = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view must be attached to a window for its token to reach the input method manager.
        mgr.hideSoftInputFromWindow(view.windowToken, 0)
    }

  fun hideKeyboard(activity: Activity) {
        try {
           val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
           // The focused view's window token is used to address the keyboard; exceptions are only
           // printed.
           val currentFocusedView = activity.currentFocus
            var windowToken: IBinder?
            when  {
                currentFocusedView != null -> {
                    windowToken = currentFocusedView.windowToken
                }
                else -> {
                    windowToken = View(activity).windowToken
                }
            }
          imm.hideSoftInputFromWindow(windowToken,0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun showKeyboard(context: Context, view: View?) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun showErrorDialog(activity: Activity, title:String?, message:String, killActivity:Boolean=false): AlertDialog {
        val b = AlertDialog.Builder(activity,Theme.getDialogTheme())
        b.setTitle(title)
        b.setMessage(message)
        // With killActivity the OK button cancels the dialog and finishes the activity; otherwise
        // it only closes the dialog.
        b.setPositiveButton(R.string.ok) {dialogInterface, _ ->
            when{
                killActivity ->{
                    dialogInterface.cancel()
                    try {
                        activity.finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        val dialog = b.create()
        // A dialog that ends the activity cannot be dismissed by back press or outside touch, so
        // OK is the only way out.
        dialog.setCancelable(!killActivity)
        // The dialog is shown only while the activity is alive, but is returned either way.
        if(!activity.isDestroyed&&!activity.isFinishing) dialog.show()
        return dialog
    }

    @JvmStatic
    fun showAlertDialog(context: Context, title:String?=null, message:String, listener: Runnable?=null): AlertDialog {
        val b = AlertDialog.Builder(context,Theme.getDialogTheme())
        when{
            title!=null -> {
                b.setTitle(title)
            }
        }
        b.setMessage(message)
        // The dialog is not cancelable, so this button is the only way to close it and the
        // listener runs after the cancel.
        b.setPositiveButton(context.getString(R.string.ok)) { d,_ ->
            d.cancel()
            listener?.run()
        }
        val dialog = b.create()
        dialog.setCancelable(false)
         dialog.show()
        return dialog
    }

    @JvmStatic fun showDialog(
        activity: Activity,
        title: String?,
        massage: String?,
        positiveListener:  DialogInterface.OnClickListener?
    ) {
        val b = AlertDialog.Builder(activity,Theme.getDialogTheme())
        when{
            title!=null -> b.setTitle(title)
        }
        b.setMessage(massage)
        // With no positive listener a single button labeled OK just cancels; with one, this button
        // becomes Cancel and OK calls the listener.
        b.setNegativeButton(activity.getString(
                when(positiveListener){
                    null -> R.string.ok
                    else -> R.string.cancel
                }
        )){ dialog,_-> dialog.cancel()}
        when{
            positiveListener != null ->
            b.setPositiveButton(activity.getString(R.string.ok),positiveListener)
        }

        b.create().show()

    }


  @JvmStatic fun getAlertDialog(
            context: Context,
            title: String?,
            massage: String?
    ): AlertDialog.Builder {
        val builder = AlertDialog.Builder(context,Theme.getDialogTheme())
        builder.setTitle(title)
        builder.setMessage(massage)
        // Returns the builder with only a Cancel button so the caller can add a positive button
        // and must create and show it.
        builder.setNegativeButton(context.getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        return builder
    }
  @JvmStatic fun getInputLytStatList() = inputLytStatList
  /**
   * A new ColorStateList is built on each read, so it picks up the current key_greyColor; its one
   * entry applies to the enabled state.
   */
  val inputLytStatList @JvmName("inputLytStatList") get()= ColorStateList(
        arrayOf(
        intArrayOf(android.R.attr.state_enabled)
    ),intArrayOf(
         Theme.getColor("key_greyColor")
    )
  )

    /**
     * Shows the avatar stored under fileId, or the default avatar when there is none or it cannot
     * be loaded.
     */
    suspend fun loadAvatar(imageView: ImageView, fileId: String?) {
        // The default avatar is set first so the view never keeps an older image while loading or
        // after a failure.
        imageView.setImageDrawable(getAvatarDrawable())
        if (fileId == null) return
        try {
            // Each file emitted by the flow is decoded off the main thread and set on the caller's
            // context, so the caller should run this on the main dispatcher; a file that fails to
            // decode is skipped.
            NCPCore.instance.file.loadAvatar(fileId, null, null, true).collect { file ->
                val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.absolutePath) }
                if (bitmap != null) imageView.setImageBitmap(bitmap.getCircledBitmap())
            }
        } catch (e: Exception) {
            // Any exception from loading or decoding is logged and the default avatar stays in
            // place.
            Log.e("ViewUtils: loadAvatar", e.toString())
        }
    }

    @JvmStatic
    fun getToolbarHeight(context: Context): Int {
        val styledAttributes =
            context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        // Falls back to 0 when the theme defines no actionBarSize; the typed array must be
        // recycled after reading.
        val toolbarHeight = styledAttributes.getDimension(0, 0f).toInt()
        styledAttributes.recycle()
        return toolbarHeight
    }

    @JvmStatic
    fun displaySize(context: Context): Point {
        val point = Point()
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Fills the point with the default display's width and height in pixels.
        manager.defaultDisplay.getSize(point)
        return point
    }

  @JvmStatic fun isOnline(activity: Activity): Boolean {
        val connMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // When disconnected, an error dialog is shown as a side effect and run{false} turns the
        // returned dialog into the false result.
        return networkInfo != null && networkInfo.isConnected || showErrorDialog(
            activity,
            activity.getString(R.string.network_offline),
            activity.getString(R.string.network_offline_text)
        ).run{ false}
    }

  @JvmStatic val cardRadius @JvmName("cardRadius") get() =dp(8f).toFloat()
  @JvmStatic val cardMargin @JvmName("cardMargin") get() =dp(20f)
  /**
   * Both parts come from dp(20f), so the result is cardMargin plus half of it with integer
   * division, e.g. 60 becomes 90 and 55 becomes 82.
   */
  @JvmStatic val descPadding @JvmName("descPadding") get() =dp(20f).run{if(cardMargin>0)plus(cardMargin/2)else this }
  @JvmStatic fun getCardRadius() = cardRadius
  @JvmStatic fun getCardMargin() = cardMargin
  @JvmStatic fun getDescPadding() = descPadding


  @JvmStatic fun changeLocale(context:Context, locale: String?):Context {
        // The locale string must not be null, since the Locale constructor throws for null;
        // setDefault changes the default for the whole process.
        val loc = Locale(locale)
        Locale.setDefault(loc)
        // From Android N a new context with a copied configuration is returned, and only resources
        // read through that returned context use the locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          val config =  Configuration(context.resources.configuration)
            Locale.setDefault(loc)
            config.setLocale(loc)
          return context.createConfigurationContext(config)
        }else {
          // Below N the shared configuration is changed in place, including layout direction, and
          // the same context is returned.
          val res = context.resources
          val conf = res.configuration
          conf.setLocale(loc)
          conf.setLayoutDirection(loc)
          res.updateConfiguration(conf, res.displayMetrics)
          return context
        }

   }

  fun getNetWorkType():Int {
      try {
          // A null application makes the cast throw, which is caught, so the result is -1.
          val conMgr = AppUIController.application?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
          val netInfo = conMgr.activeNetworkInfo
          // Returns a ConnectivityManager TYPE_ constant for a connected network, or -1 when there
          // is none or any exception occurs.
          if (netInfo != null && netInfo.isConnected) return netInfo.type
      } catch (e:Exception) {
          e.printStackTrace()
      }
      return -1
  }

  /**
   * 1 is ConnectivityManager.TYPE_WIFI, so this is true only when the connected network is Wi-Fi.
   */
  fun isWiFiData()=getNetWorkType()==1


}
