/*
 * Shows an in-app message as a card laid over a blurred snapshot of the previous activity,
 * building the card's views from a JSON array of message parts. onCreate reads the message, its
 * type and, for custom actions, the action, parameters and templates from the intent, then draws
 * the background, fills the card and logs a viewed event. populateData picks a renderer by type: a
 * custom action first posts a request and, when it answers, switches the type to IN_APP_CUSTOM and
 * renders the returned parts or a generated status-and-text error layout. Taps on image and button
 * parts go through clickOnMessageAction, which routes the part's action string to a deep link,
 * dialer, web view, email chooser or error dialog and logs the outcome with the shared event
 * logger.
 */
package com.albelix.inappMessage

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.albelix.api.MFResponseError
import com.albelix.aws.SLApiClient
import com.albelix.deepAction.DeepActionRequest
import com.albelix.extend.MFRobotoTextView
import com.albelix.gsActivity.utils.GSSingleton
import com.albelix.module.Module
import com.albelix.module.WebModule
import com.albelix.myfitapplib.ActivityWebView
import com.albelix.myfitapplib.App
import com.albelix.personalComm.ImagePreviewActivity
import com.albelix.personalComm.PCMessage
import com.albelix.point.R
import com.albelix.utils.BaseActivity
import com.albelix.utils.BlurBuilder
import com.albelix.utils.KinesisEventLog
import com.albelix.utils.KinesisEventLog.ServerLogEventType
import com.albelix.utils.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.parceler.Parcels

import kotlin.math.max
import kotlin.math.min

/**
 * Full-screen activity whose contentArea is cleared and refilled by whichever populate method
 * runs, so only the last renderer's views stay on screen.
 */
class InAppMessageActivity : BaseActivity() {

    /**
     * Vertical container that every renderer clears with removeAllViews before adding part views
     * in array order.
     */
    private var contentArea: LinearLayout? = null
    private var messageCardView: CardView? = null
    private var message: PCMessage? = null
    private var imgView: ImageView? = null
    private var closeBtn: ImageButton? = null
    /**
     * Starts as IN_APP_UNKNOWN, but onCreate overwrites it, and a custom-action response later
     * rewrites it to IN_APP_CUSTOM.
     */
    private var messageType: InAppEventType? = InAppEventType.IN_APP_UNKNOWN
    /**
     * The next three fields are only set for CUSTOM_ACTION messages and are sent as the body of
     * the custom-action request.
     */
    private var action: String? = null
    private var parameters: JSONObject? = null
    private var templates: JSONObject? = null
    private var messageBorder: LinearLayout? = null

    /**
     * Intent extra keys used by onCreate, plus kInAppAlertKey, which is sent as campaignType on
     * logged events.
     */
    companion object {
        const val IN_APP_PARAMS_PARCEL_KEY = "IN_APP_PARAMS_PARCEL_KEY"
        const val IN_APP_TEMPLATES_PARCEL_KEY = "IN_APP_TEMPLATES_PARCEL_KEY"
        const val IN_APP_MESSAGE_TYPE_PARCEL_KEY = "IN_APP_MESSAGE_TYPE_PARCEL_KEY"
        const val IN_APP_ACTION_PARCEL_KEY = "IN_APP_ACTION_PARCEL_KEY"
        const val kInAppAlertKey = "IN_APP_ALERT"
    }

    /**
     * Order matters: views are looked up before listeners are set, the background is drawn before
     * content, and the viewed event is logged last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ian_app_message)
        // The message can end up null; sendMessageEvent then logs nothing, and IN_APP_CUSTOM falls
        // back to the unsupported-parts text.
        message = Parcels.unwrap(intent.getParcelableExtra("PCMessage_PARCEL_KEY"))


        // A missing extra makes the whole chain null, so messageType becomes null and populateData
        // takes its else branch; a name that matches no constant, such as "FOO", gives
        // IN_APP_UNKNOWN.
        messageType = intent?.extras?.getString(IN_APP_MESSAGE_TYPE_PARCEL_KEY)?.let { type -> InAppEventType.values().find { it.name == type } ?: InAppEventType.IN_APP_UNKNOWN }
        action = intent?.extras?.getString(IN_APP_ACTION_PARCEL_KEY)

        // Malformed JSON in either extra is caught and printed, leaving parameters or templates
        // null, which are then sent as-is in the request.
        try {
            if (messageType == InAppEventType.CUSTOM_ACTION) {
                parameters= JSONObject(intent.getStringExtra(IN_APP_PARAMS_PARCEL_KEY))
                templates= JSONObject(intent.getStringExtra(IN_APP_TEMPLATES_PARCEL_KEY))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        contentArea = findViewById(R.id.mf_message_list_item_contentArea)
        messageBorder = findViewById(R.id.message_border)
        messageCardView = findViewById(R.id.mf_message_list_item_cardView)
        imgView = findViewById(R.id.blurImage)
        closeBtn = findViewById(R.id.inapp_msg_close_button)

        // Both the close button and a tap on the blurred backdrop log a dismissed event before
        // finishing.
        closeBtn?.setOnClickListener {
            sendMessageEvent(ServerLogEventType.PC_MESSAGE_DISMISSED)
            finish()
        }
        imgView?.setOnClickListener {
            sendMessageEvent(ServerLogEventType.PC_MESSAGE_DISMISSED)
            finish()
        }

        drawBg()
        populateData()
        sendMessageEvent(ServerLogEventType.PC_MESSAGE_VIEWED)
    }

    /**
     * Draws the previous activity's content view into a same-sized ARGB_8888 bitmap, blurs it with
     * BlurBuilder and sets it on imgView so the card appears over a frosted copy of the screen
     * behind it.
     */
    private fun drawBg() {
        val rootView = App.instance().prevActivity().window.decorView.rootView
        val contentView = rootView.findViewById<View>(android.R.id.content)
        // Bitmap.createBitmap rejects a zero width or height, so this expects the previous
        // activity's content view to be laid out already.
        val contentBitmap =
            contentView?.let { Bitmap.createBitmap(it.getWidth(), it.height, Bitmap.Config.ARGB_8888) }
        val bitmapCanvas = contentBitmap?.let { Canvas(it) }
        contentView?.draw(bitmapCanvas!!)
        val blurredBitmap = BlurBuilder.blur(this, contentBitmap);
        imgView?.setImageBitmap(blurredBitmap)
    }

    /**
     * Chooses the renderer from messageType; for CUSTOM_ACTION the card is filled later, when the
     * request answers.
     */
    fun populateData() {
        when(messageType){
            InAppEventType.CUSTOM_ACTION -> callCustomAction() // API Call
            InAppEventType.IN_APP_CUSTOM -> {
                val item = message?.messageParts
                if(item != null){
                    populateCustomData(item)
                }
                else{
                    populateUnknownData()
                }
            }
            InAppEventType.IN_APP_BANNER -> {
                populateBanner()
            }
            else -> populateUnknownData()
        }
    }

    /**
     * Renders a banner: the card, border and content backgrounds become transparent so only the
     * images show, and only parts of type Image produce views, one per part.
     */
    fun populateBanner() {
        contentArea?.removeAllViews()
        contentArea?.setBackgroundColor(Color.TRANSPARENT)
        messageCardView?.setCardBackgroundColor(Color.TRANSPARENT)
        messageBorder?.setBackgroundColor(Color.TRANSPARENT)

        try {
            val messageItems  = JSONArray(message?.messageParts)
            val itemCount = messageItems.length()
            // An array that fails validation is replaced by a single unsupported-parts text,
            // marked as last item so it gets the bottom outer margin.
            if(validateMessageParts(messageItems).not()){
                val descriptionTextView = descTextView(this,true, margin)
                contentArea?.addView(descriptionTextView)
                descriptionTextView.setText(R.string.un_supported_mesage_parts_text)
                return
            }

            for (index in 0 until itemCount) {

                val messageItem: JSONObject = messageItems.getJSONObject(index)
                // Adds the message id to each part so the click handler and showImage can read it.
                messageItem.put("messageId", message!!.id)

                val type = messageItem.getString("type")

                if (type == "Image") {
                    val thumbURL = messageItem.getString("thumb")
                    val imgWidth = messageItem.optDouble("width")
                    val imgHeight = messageItem.optDouble("height")
                    // Fits the image inside 85% of the display width and 75% of its height,
                    // keeping its aspect ratio.
                    val maxWidth = getScreenWidth() * 0.85
                    val maxHeight = getScreenHeight() * 0.75

                    var scaledHeight: Double
                    val scaledWidth: Double

                    val imgRatio = imgWidth / imgHeight
                    val maxRatio = maxWidth / maxHeight;

                    // On a 1080x1920 display the bounds are 918x1440 with ratio 0.6375; a 1000x500
                    // image (ratio 2.0) takes the else branch: height min(1440, 918/2) = 459,
                    // width 918; a 500x1000 image (ratio 0.5) gives width min(918, 720) = 720 and
                    // height 720/0.5 = 1440.
                    if ((imgRatio <= maxRatio)) {
                        scaledWidth = min(maxWidth, (maxHeight * imgRatio))
                        // A width of 0 gives ratio 0, so the division is skipped and the raw
                        // height is used instead.
                        scaledHeight = if(imgRatio != 0.0) scaledWidth / imgRatio else imgHeight
                    }
                    else {
                        scaledHeight = min(maxHeight, (maxWidth / imgRatio))
                        scaledWidth = scaledHeight * imgRatio
                    }
                    try {
                    // Only the scaled height sets the view size; the view spans the full content
                    // width and CENTER_CROP fills it.
                    val imgView = bannerImageView(this,true, margin, scaledWidth.toInt(), scaledHeight.toInt())
                    contentArea?.addView(imgView)


                        imgView.setOnClickListener { clickOnMessageAction(message, messageItem) }
                        val uri = Uri.parse(thumbURL)
                        Glide.with(this).load(uri).into(imgView)
                    }
                    catch (e:NullPointerException){}

                }
            }
        } catch (e: JSONException) {
        }
    }

    /**
     * Replaces the content with the single unsupported-parts text, used for unknown types and
     * missing parts.
     */
    fun populateUnknownData() {
        contentArea?.removeAllViews()
        try {
            val descriptionTextView = descTextView(this,true, margin)
            contentArea?.addView(descriptionTextView)
            descriptionTextView.setText(R.string.un_supported_mesage_parts_text)
        } catch (e: JSONException) {
        }
    }
    /**
     * Shows the progress wheel, posts the action, parameters and templates as a deep-action
     * request and renders its answer; both callbacks switch to the UI thread because they change
     * views.
     */
    fun callCustomAction() {
        showProgressWheel()
        val api = DeepActionRequest(object : SLApiClient.ResultListener<Any>{
            override fun onSuccessResponse(client: SLApiClient?, result: Any?) {
                runOnUiThread{
                    hideProgressWheel(true)
                    print("response")
                    print(result)
                    // From here on the message is treated as custom content, so a later
                    // populateData call would render parts, not repeat the request.
                    messageType = InAppEventType.IN_APP_CUSTOM
                    var errorMessage = getString(R.string.un_supported_mesage_parts_text)
                    // Starts from a generated failure layout holding the unsupported-parts text;
                    // it is replaced only by a BOOLEAN_STATUS response whose actionResponse
                    // carries a messageParts array.
                    var messageParts: String? = customErrorMsgParts(errorMessage)
                    if (result is JSONObject) {
                        var actionResponseType: String? = result.optString("actionResponseType", "UNKNOWN")
                        val responseType = actionResponseType?.let { ActionResponseType.valueOf(it) }
                        if(responseType == ActionResponseType.BOOLEAN_STATUS){
                            var actionResponse = result?.optJSONObject("actionResponse")
                            if(actionResponse != null){
                                val messagePartsJSON = actionResponse?.optJSONArray("messageParts")
                                if (messagePartsJSON != null) {
                                    messageParts = messagePartsJSON.toString()
                                }
                            }
                        }
                    }
                    // customErrorMsgParts returns null when the text breaks the JSON, and that
                    // case, like an empty string, falls back to populateUnknownData.
                    if(messageParts != null && messageParts.length > 0){
                        populateCustomData(messageParts)
                    }
                    else{
                        populateUnknownData()
                    }
                }
            }

            // A failed request shows the same generated Status-and-Text layout, but with the
            // common error description.
            override fun onErrorResponse(client: SLApiClient?, error: MFResponseError?) {
                runOnUiThread{
                    hideProgressWheel(true)
                    messageType = InAppEventType.IN_APP_CUSTOM
                    var errorMessage = getString(R.string.mf_common_error_description)
                    var messageParts: String? = customErrorMsgParts(errorMessage)
                    if(messageParts != null){
                        populateCustomData(messageParts)
                    }
                    else{
                        populateUnknownData()
                    }
                }
            }
        })
        // Body parameters must be added before fire, which sends the request.
        api.addBodyParam("action", action)
        api.addBodyParam("params", parameters)
        api.addBodyParam("messageTemplates", templates)
        api.fire()
    }

    /**
     * Renders custom parts in array order, adding divider lines between some of them and setting
     * margins from each part's position in the array.
     */
    fun populateCustomData(messageParts: String) {

        contentArea?.removeAllViews()

        try {
            val messageItems  = JSONArray(messageParts)
            val itemCount = messageItems.length()
            // Any unsupported type, missing type or non-object entry replaces the whole card with
            // the unsupported-parts text, so nothing is drawn partially; an empty array passes and
            // draws nothing.
            if(validateMessageParts(messageItems).not()){
                val descriptionTextView = descTextView(this,true, margin)
                contentArea?.addView(descriptionTextView)
                descriptionTextView.setText(R.string.un_supported_mesage_parts_text)
                return
            }
            // wasLastItemDescOrTitle is set after Text, Button, and an Image or Status that isn't
            // last; Title, General and other types clear it. wasLastItemButtonOrImage is set after
            // Button, Image and Status.
            var wasLastItemDescOrTitle = false
            var wasLastItemButtonOrImage = false
            for (index in 0 until itemCount) {

                // isFirstItem is a var because an Image or Status after a divider is laid out as
                // if it were first.
                var isFirstItem = index == 0
                val isLastItem = index == itemCount - 1
                Log.d("i = " + index + " count = " + itemCount, "isFirstItem = " + isFirstItem + " isLastItem = " + isLastItem);
                val messageItem: JSONObject = messageItems.getJSONObject(index)
                // Parts get an empty message id when no message was passed in.
                messageItem.put("messageId", message?.id ?: "")

                val type: String = messageItem.getString("type")

                // A divider goes before any part that isn't Text when the flag is set; for [Title,
                // Text, Button, Button] the first Button gets a line with a top margin of 25 and
                // the second gets one with top margin 0, because the part before it was a Button.
                if (wasLastItemDescOrTitle) {
                    if (type == "Image" || type == "Status") isFirstItem = true
                    if(type != "Text"){
                        val lineView = line(this, wasLastItemButtonOrImage, margin)
                        contentArea?.addView(lineView)
                    }
                }

                when (type) {

                    "Title" -> {
                        val title = messageItem.getString("title")
                        // A title that is last gets the outer margin below it, so the card doesn't
                        // end flush with the text.
                        val titleTextView = titleTextView(this, isLastItem, margin)
                        contentArea?.addView(titleTextView)
                        try {
                            titleTextView.setText(title)
                        }
                        catch (e:NullPointerException){
                            titleTextView.setText("")
                        }
                        wasLastItemDescOrTitle = false
                        wasLastItemButtonOrImage = false
                    }
                    "Text" -> {
                        val desc = messageItem.getString("text")
                        val descriptionTextView = descTextView(this,isLastItem, margin)
                        contentArea?.addView(descriptionTextView)
                        try {
                            descriptionTextView.setText(desc)
                        }
                        catch (e:NullPointerException){
                            descriptionTextView.setText("")
                        }
                        wasLastItemDescOrTitle = true
                        wasLastItemButtonOrImage = false
                    }
                    "Button" -> {
                        // getString throws JSONException when label is missing, which ends
                        // rendering of the rest of the array.
                        val label = messageItem.getString("label")
                        val buttonView = buttonView(this,isLastItem, margin)
                        // The listener captures this part's JSON, including the added messageId,
                        // and passes it to clickOnMessageAction.
                        buttonView.setOnClickListener { clickOnMessageAction(message, messageItem) }
                        contentArea?.addView(buttonView)
                        try {
                            buttonView.setText(label)
                        }
                        catch (e:NullPointerException){
                            buttonView.setText("")
                        }
                        wasLastItemDescOrTitle = true
                        wasLastItemButtonOrImage = true
                    }
                    "Image" -> {
                        val thumbURL = messageItem.getString("thumb")
                        // optInt gives 0 for a missing size, and imageView's clamp then still
                        // yields a height between its minimum and maximum.
                        val imgWidth = messageItem.optInt("width")
                        val imgHeight = messageItem.optInt("height")
                        try {
                            val imgView = imageView(this, isFirstItem, margin, imgWidth, imgHeight)
                            contentArea?.addView(imgView)
                            imgView.setOnClickListener { clickOnMessageAction(message, messageItem) }
                            val uri = Uri.parse(thumbURL)
                            Glide.with(this).load(uri).into(imgView)
                            // A non-last Image sets the flag so that a following non-Text part is
                            // preceded by a divider with no top margin.
                            wasLastItemDescOrTitle = isLastItem.not()
                            wasLastItemButtonOrImage = true
                        }
                        catch (e:NullPointerException){
                            wasLastItemDescOrTitle = false
                            wasLastItemButtonOrImage = false
                        }

                    }
                    "Status"-> {
                        // A missing value counts as success; any other value, such as the
                        // generated "fail", shows the warning drawable.
                        val imgValue = messageItem.optString("value", "success")
                        try {
                            // The size is passed as both width and height in pixels, giving a
                            // square icon.
                            val imgView = statusImageView(this, isFirstItem, margin, 196)
                            contentArea?.addView(imgView)
                            imgView.setImageDrawable(if (imgValue == "success") ContextCompat.getDrawable(this, R.drawable.inapp_success) else ContextCompat.getDrawable(this, R.drawable.inapp_warning))
                            wasLastItemDescOrTitle = isLastItem.not()
                            wasLastItemButtonOrImage = true
                        }
                        catch (e:NullPointerException){
                            wasLastItemDescOrTitle = false
                            wasLastItemButtonOrImage = false
                        }
                    }
                    "General" -> {
                            //Get params
                            val bgColor = "#" + messageItem.optString("bgColor","ffffff")
                            val effect = messageItem.optString("effect")
                            try {
                                messageCardView?.setCardBackgroundColor(Color.parseColor(bgColor))
                            } catch (e: IllegalArgumentException) {
                                // a colour that can't be read leaves the card's own colour
                            }
                            // General draws nothing, so it clears both flags and the next part
                            // gets no divider.
                            wasLastItemDescOrTitle = false
                            wasLastItemButtonOrImage = false
                    }
                    else -> {
                        // Types that pass validation but have no branch here, such as
                        // ActionButton, draw nothing and clear both flags.
                        wasLastItemDescOrTitle = false
                        wasLastItemButtonOrImage = false
                    }
                }
            }
        } catch (e: JSONException) {
        }
    }

    /**
     * Returns true only when every entry is an object whose type is one of the seven allowed
     * names; a missing type or non-object entry throws JSONException and yields false.
     */
    private fun validateMessageParts(messageItems: JSONArray): Boolean {
        try {
            val itemCount = messageItems.length()
            for (index in 0 until itemCount) {
                val messageItem: JSONObject = messageItems.getJSONObject(index)
                val type = messageItem.getString("type")
                //Only these message part types are supported
                if (type != "Title"
                    && type != "Text"
                    && type != "Image"
                    && type != "Button"
                    && type != "General"
                    && type != "Status"
                    && type != "ActionButton"
                ) return false
            }
            return true
        } catch (e: JSONException) {
            return false
        }
    }

    //UIs
    private var margin = 25
    /**
     * margin (25) is the usual spacing between parts and outerMargin (64) the side inset of text
     * and the gap at the card's ends; both are pixels, since they go straight to setMargins.
     */
    private var outerMargin = 64
    /**
     * Builds a full-width divider one pixel high with one-pixel side margins; its top margin is 0
     * after a Button, Image or Status and margin after Text.
     */
    fun line(context: Context, isButton: Boolean, margin: Int): LinearLayout {
        val line = LinearLayout(context)

        line.setLayoutParams(LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1, 1.0f
        ))

        var lp: LinearLayout.LayoutParams = line.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(1, (if (isButton) 0 else margin), 1, 0)
        line.layoutParams = lp
        line.setBackgroundColor(App.instance().resources.getColor(R.color.light_gray))
        return line
    }

    /**
     * Both sizes come from the system display metrics, so they describe the whole display rather
     * than this window.
     */
    fun getScreenWidth(): Int {
        return Resources.getSystem().displayMetrics.widthPixels
    }
    fun getScreenHeight(): Int {
        return Resources.getSystem().displayMetrics.heightPixels
    }
    /**
     * Converts sp to pixels with this context's density and font scale, truncating the fraction.
     */
    fun spToPx(sp: Float, context: Context): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics).toInt()
    }

    /**
     * Builds a full-width image whose height follows the image's aspect ratio, clamped between 65%
     * and 100% of the usable width.
     */
    fun imageView(context: Context, isTop: Boolean, margin: Int, imgWidth: Int, imgHeight: Int): ImageView {
        val imageView = ImageView(context)

        //maxWidthCalculated by subtracting left and right margin
        val maxWidth = getScreenWidth() - spToPx(112.0f, context)
        // For an 800x400 image the scaled height is 372, below the minimum of 483, so 483 is used;
        // a 400x800 image gives 1488, which is capped at 744.
        var scaledHeight = (maxWidth * (imgHeight.toFloat()/imgWidth)).toInt()
        var minHeight = (0.65 * maxWidth).toInt()
        var maxHeight = (1.0 * maxWidth).toInt()
        // A zero width makes the quotient infinite or NaN; its toInt result is capped by maxHeight
        // or raised to minHeight, so the height always stays in range.
        scaledHeight = min(scaledHeight, maxHeight).let{ return@let max(it, minHeight) }

        imageView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaledHeight, 1.0f))
        var lp: LinearLayout.LayoutParams = imageView.layoutParams as LinearLayout.LayoutParams
        // A first image has no top margin so it sits flush with the card's top edge.
        lp.setMargins(0, (if(isTop) 0 else margin), 0, 0)
        imageView.layoutParams = lp
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return imageView
    }

    /**
     * Builds a square status icon centered horizontally; a first icon gets outerMargin above it,
     * otherwise margin, and always margin below, and FIT_CENTER keeps the whole drawable visible.
     */
    fun statusImageView(context: Context, isTop: Boolean, margin: Int, size: Int): ImageView {
        val imageView = ImageView(context)
        val p = LinearLayout.LayoutParams(size, size,1.0f)
        imageView.setLayoutParams(p)
        var lp: LinearLayout.LayoutParams = imageView.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(0, (if(isTop) outerMargin else margin), 0, margin)
        lp.gravity = Gravity.CENTER_HORIZONTAL
        imageView.layoutParams = lp
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        return imageView
    }

    /**
     * The view spans the content width and takes its height from imgHeight; the top margin is 0
     * for a first image, otherwise margin.
     */
    fun bannerImageView(context: Context, isTop: Boolean, margin: Int, imgWidth: Int, imgHeight: Int): ImageView {
        val imageView = ImageView(context)

        imageView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgHeight, 1.0f))

        var lp: LinearLayout.LayoutParams = imageView.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(0, (if(isTop) 0 else margin), 0, 0)
        imageView.layoutParams = lp
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return imageView
    }

    /**
     * Builds a full-width text button with no background in the tint colour; clearing
     * transformationMethod keeps the label's own letter case instead of the platform's all-caps
     * style.
     */
    fun buttonView(context: Context, isLastItem: Boolean, margin: Int): Button {
        val buttonView = Button(context)
        buttonView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))

        var lp: LinearLayout.LayoutParams = buttonView.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(margin,0,margin,0)
        buttonView.layoutParams = lp
        buttonView.includeFontPadding = false
        buttonView.setBackgroundColor(Color.TRANSPARENT)
        buttonView.setTextColor(context.getResources().getColor(R.color.ios_tint))
        buttonView.typeface = GSSingleton.getInstance().robotoRegular
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        buttonView.transformationMethod = null
        return buttonView
    }

    /**
     * Title text: side and top margins as for descriptions, a bottom outer margin only when it is
     * the last part, bold 21sp centered dark gray text.
     */
    fun titleTextView(context: Context, isLastItem: Boolean, margin: Int): MFRobotoTextView {
        val textView = MFRobotoTextView(context)
        textView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))

        var lp: LinearLayout.LayoutParams = textView.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(outerMargin,margin, outerMargin, if (isLastItem)outerMargin else 0)
        lp.gravity = Gravity.START
        textView.layoutParams= lp

        textView.setTypeface(GSSingleton.getInstance().robotoBold)
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
        textView.setTextColor(Color.DKGRAY)
        return textView
    }

    /**
     * Description text: same layout as the title but regular 18sp, also used alone for the
     * unsupported-parts notice.
     */
    fun descTextView(context: Context, isLastItem: Boolean, margin: Int): MFRobotoTextView {
        val textView = MFRobotoTextView(context)
        textView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))

        var lp: LinearLayout.LayoutParams = textView.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(outerMargin,margin, outerMargin, if (isLastItem)outerMargin else 0)
        lp.gravity = Gravity.START
        textView.layoutParams= lp

        textView.setTypeface(GSSingleton.getInstance().robotoRegular)
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        textView.setTextColor(Color.DKGRAY)
        return textView
    }
    //Common
    fun clickOnMessageAction(message: PCMessage?, actionObject: Any?) {

        // Handles taps on Image and Button parts. The action string is checked as a deep link,
        // then tel:, then a valid URL, then mailto:; anything else shows an error dialog and logs
        // a failed event. An Image without an action opens the preview, and a Button without one
        // does nothing.
        if(actionObject !is JSONObject) {
            return
        }
        Log.e("onClick -> MessageItem", "onClick: " + actionObject)

        try {
            val type = actionObject.getString("type")

            if(type == "Image"  || type == "Button") {

                // With a null fallback, optString returns null when action is absent, which leads
                // to the image-preview branch.
                val action: String? = actionObject.optString("action", null)

                if(action != null) {
                    if (Utils.isADeepLink(action)) {
                        openDeepLink(action)
                        sendMessageActionEvent(ServerLogEventType.PC_MESSAGE_ACTION_SUCCESS, message, actionObject, null)
                    } else if (action.startsWith("tel:") && action.length > 4) {

                        dialThis(action)
                        sendMessageActionEvent(ServerLogEventType.PC_MESSAGE_ACTION_SUCCESS, message, actionObject, null)

                    } else if (URLUtil.isValidUrl(action)) {

                        val label = actionObject.optString("label","")
                        openWebModule(action, label)
                        sendMessageActionEvent(ServerLogEventType.PC_MESSAGE_ACTION_SUCCESS, message, actionObject, null)

                    } else if (action.startsWith("mailto:") && action.length > 7) {

                        val label = actionObject.optString("label","")
                        val mailTo = MailTo.parse(action)
                        // MailTo returns null for an absent subject or body; assigning that to a
                        // non-null String throws, and the catch turns it into an empty string.
                        var subject: String = try { mailTo.subject } catch (e:Exception) { "" }
                        var body: String = try { mailTo.body } catch (e:Exception) { "" }
                        val to: String = mailTo.to
                        sendEmail(label, to, subject, body)
                        sendMessageActionEvent(ServerLogEventType.PC_MESSAGE_ACTION_SUCCESS, message, actionObject, null)
                    } else {

                        val deeplinkApiErrorTitle = resources.getString(R.string.DEEP_LINK_API_ERROR_TITLE)
                        val deeplinkApiErrorMessage = resources.getString(R.string.DEEP_LINK_API_ERROR_DESCRIPTION)
                        // The dialog only informs; its button has no listener, and the failure is
                        // also logged with the same title and text.
                        AlertDialog.Builder(this)
                            .setTitle(deeplinkApiErrorTitle)
                            .setMessage(deeplinkApiErrorMessage)
                            .setNegativeButton(R.string.ok, null)
                            .show()

                        val error = MFResponseError()
                        error.title = deeplinkApiErrorTitle
                        error.description = deeplinkApiErrorMessage
                        sendMessageActionEvent(ServerLogEventType.PC_MESSAGE_ACTION_FAILED,message, actionObject, error)
                    }
                }
                else if(type == "Image") {
                    showImage(actionObject)
                }
            }
        }
        catch (e:Exception) {
            // Any exception from these routes, such as a failed activity start, is logged, and no
            // event is sent for it.
            Log.e("MessageAction", "e = " + e.localizedMessage)
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; no call is placed without the user.
     */
    private fun dialThis(phone: String) {
        //Open dialer
        val phoneIntent = Intent(Intent.ACTION_DIAL)
        phoneIntent.data = Uri.parse(phone)
        startActivity(phoneIntent)
    }
    /**
     * Wraps a WebModule carrying the URL and the part's label as its name in a Parceler parcel and
     * opens it in ActivityWebView.
     */
    private fun openWebModule(action: String, label: String) {
        val webViewIntent = Intent(this, ActivityWebView::class.java)
        val webViewModule = WebModule()
        webViewModule.type = Module.ModuleType.WEB_VIEW
        webViewModule.setWebViewUrl(action)
        webViewModule.setName(label)
        webViewIntent.putExtra(
            MODULE_PARCEL_KEY,
            Parcels.wrap(WebModule::class.java, webViewModule)
        )
        startActivity(webViewIntent)
    }
    /**
     * The bare mailto: data limits ACTION_SENDTO to email apps; the address goes in the
     * EXTRA_EMAIL array, and the chooser title is the part's label.
     */
    private fun sendEmail(actionTitle: String, emailId: String?, subject: String?,body: String?) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailId))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(intent, actionTitle))
    }
    /**
     * Opens the full image preview from the part's url and the messageId added during rendering;
     * if either key is missing, it returns without opening anything.
     */
    private fun showImage(messageItem: JSONObject) {
        try {
            val url = messageItem.getString("url")
            val messageId = messageItem.getString("messageId")

            val previewIntent = Intent(this, ImagePreviewActivity::class.java)
            previewIntent.putExtra("mf_message_IMAGE_URL", url)
            previewIntent.putExtra("mf_message_IMAGE_MESSAGE_ID", messageId)
            startActivity(previewIntent)

        } catch (e: JSONException) { return }
    }
    /**
     * Logs an action event: the part's label, action and id default to empty strings, and they are
     * null when there is no part; the message fields are null when there is no message. The error
     * is attached only for failures, then the event is saved and submitted.
     */
    private fun sendMessageActionEvent(eventType: ServerLogEventType, message: PCMessage?, messageItem: JSONObject?, error:MFResponseError?) {
        val eventLogger = eventLogger
        eventLogger.addHeaderParam("eventType", eventType.value)

        try {
            eventLogger.addBodyParam("actionLabel", messageItem?.optString("label",""))
            eventLogger.addBodyParam("action", messageItem?.optString("action",""))
            eventLogger.addBodyParam("actionId", messageItem?.optString("id",""))
            eventLogger.addBodyParam("messageId", message?.id)
            eventLogger.addBodyParam("conversationId", message?.conversationId)
            eventLogger.addBodyParam("campaignId", message?.campaignIdString)
            eventLogger.addBodyParam("extCampaignId", message?.extCampaignIdString)
            eventLogger.addBodyParam("extMessageId", message?.extMessageIdString)
            eventLogger.addBodyParam("campaignType", kInAppAlertKey)

        }
        catch (e:Exception) {
            Log.e("MessageAction", "e = " + e.localizedMessage)
        }
        if (error != null) {
            eventLogger.setApiError(error)
        }
        eventLogger.save()
        eventLogger.submit()
    }
    /**
     * Logs a received event with a fixed source type and an empty source id; it is only submitted
     * when submit is true, otherwise it is just saved.
     */
    fun messageDidReceived(message: PCMessage, submit: Boolean) {
        val eventLogger = eventLogger
        eventLogger.addHeaderParam("sourceTypeId", 5)
        eventLogger.addHeaderParam("sourceId", "")
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.PC_MESSAGE_RECEIVED.value)
        eventLogger.addBodyParam("messageId", message.id)
        eventLogger.addBodyParam("conversationId", message.conversationId)
        eventLogger.addBodyParam("campaignId", message.campaignIdString)
        eventLogger.addBodyParam("extCampaignId", message.extCampaignIdString)
        eventLogger.addBodyParam("extMessageId", message.extMessageIdString)
        eventLogger.addBodyParam("campaignType", kInAppAlertKey)
        eventLogger.save()
        if (submit)
            eventLogger.submit()
    }
    /**
     * Logs a viewed event for the given message; unlike the other event methods it adds no
     * campaignType.
     */
    fun sendMessageReadEvent(message: PCMessage, submit: Boolean) {
        val eventLogger = eventLogger
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.PC_MESSAGE_VIEWED.value)
        eventLogger.addBodyParam("messageId", message.id)
        eventLogger.addBodyParam("conversationId", message.conversationId)
        eventLogger.addBodyParam("campaignId", message.campaignIdString)
        eventLogger.addBodyParam("extCampaignId", message.extCampaignIdString)
        eventLogger.addBodyParam("extMessageId", message.extMessageIdString)
        eventLogger.save()
        if (submit)
            eventLogger.submit()
    }
    /**
     * Logs a simple lifecycle event for the current message and does nothing when none was passed
     * in; submit defaults to true.
     */
    fun sendMessageEvent(eventType: ServerLogEventType, submit: Boolean = true) {
        if(this.message == null) return
        val eventLogger = eventLogger
        eventLogger.addHeaderParam("eventType", eventType.value)
        val message = message
        eventLogger.addBodyParam("messageId", message?.id)
        eventLogger.addBodyParam("conversationId", message?.conversationId)
        eventLogger.addBodyParam("campaignId", message?.campaignIdString)
        eventLogger.addBodyParam("extCampaignId", message?.extCampaignIdString)
        eventLogger.addBodyParam("extMessageId", message?.extMessageIdString)
        eventLogger.addBodyParam("campaignType", kInAppAlertKey)
        eventLogger.save()
        if (submit)
            eventLogger.submit()
    }

    /**
     * After the base handling, logs the failed app link as an action failure with no part
     * attached, so the action fields are sent as null.
     */
    override fun didFailedToOpenAppLink(error: MFResponseError) {
        super.didFailedToOpenAppLink(error)
        sendMessageActionEvent(ServerLogEventType.PC_MESSAGE_ACTION_FAILED,message, null, error)
    }

    /**
     * Builds a two-part layout: a Status with value "fail", drawn with the warning icon, followed
     * by a Text holding errorMessage. Parsing it once before returning gives null when the text
     * breaks the JSON, for example when it contains a double quote.
     */
    fun customErrorMsgParts(errorMessage: String): String? {
        var errorMsgParts: String? = "[{\"value\":\"fail\",\"id\":\"33c7a10a-ebb9-423c-a86a-2fcd29991cf3-1\",\"type\":\"Status\",\"style\":\"inline\"},{\"text\":\""+errorMessage+"\",\"id\":\"33c7a10a-ebb9-423c-a86a-2fcd29991cf3-1\",\"type\":\"Text\",\"alignment\":\"center\"}]"

        try {
            JSONArray(errorMsgParts)
            return errorMsgParts
        }catch (e: JSONException) {
            e.printStackTrace()
            return null
        }


    }


}
