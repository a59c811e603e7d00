/*
 * Fills a title layout from an ImpactListData. init looks up the child views once. bind then sets
 * the texts, shows the disclosure link that opens QuotesDisclosureDialog, sets the toolbar title
 * and loads the list image. setBackClickListener gives the back arrow and the toolbar's navigation
 * view the same listener. The image is downloaded and decoded off the main thread by a private
 * AsyncTask, which hands the bitmap back through a callback.
 */
package app.impact4

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.shared.ui.TwsToolbar
import java.net.URL
import sab.gt.app.R

class ImpactTitleView(titleView: View) {
    private val backButton: ImageView
    private val listImage: ImageView
    private val sourceText: TextView
    private val nameText: TextView
    private val descriptionText: TextView
    private val disclosureText: TextView
    private val toolbar: TwsToolbar

    /**
     * Most views are looked up inside the R.id.source child, but the toolbar comes from the outer
     * titleView.
     */
    init {
        val sourceView = titleView.findViewById<View>(R.id.source)
        backButton = sourceView.findViewById(R.id.back_navigation)
        // Auto-mirroring flips the back arrow in right-to-left layouts.
        backButton.drawable.isAutoMirrored = true
        listImage = sourceView.findViewById(R.id.list_image)
        sourceText = sourceView.findViewById(R.id.list_source)
        nameText = sourceView.findViewById(R.id.list_name)
        descriptionText = sourceView.findViewById(R.id.list_description)
        disclosureText = sourceView.findViewById(R.id.disclosure)
        toolbar = titleView.findViewById(R.id.target)
    }

    fun bind(dataModel: ImpactListData) {
        sourceText.text = dataModel.source
        nameText.text = dataModel.name
        descriptionText.text = dataModel.description
        disclosureText.visibility = View.VISIBLE
        disclosureText.setOnClickListener { v: View? ->
            val context = disclosureText.context
            QuotesDisclosureDialog(context).show()
        }
        // Each bind starts a new download; the callback sets whatever bitmap comes back, null
        // after a failure.
        ImageLoadTask { result -> listImage.setImageBitmap(result) }.execute(dataModel.imageUrl)
        toolbar.setTitleText(dataModel.name)
    }

    /**
     * A null listener clears both. If the toolbar has no navigation view, only the back button
     * changes.
     */
    fun setBackClickListener(listener: View.OnClickListener?) {
        backButton.setOnClickListener(listener)
        val navigation = toolbar.navigationView
        navigation?.setOnClickListener(listener)
    }

    private class ImageLoadTask(
            private val callback: (Bitmap?) -> Unit
    ) : AsyncTask<String, Void, Bitmap>() {

        /**
         * Only the first URL is used. Any exception while opening or decoding is printed, and null
         * is returned, so the callback gets null.
         */
        override fun doInBackground(vararg urls: String): Bitmap? {
            val url = urls[0]
            var mIcon: Bitmap? = null
            try {
                mIcon = URL(url).openStream().use { inStream -> BitmapFactory.decodeStream(inStream) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return mIcon
        }

        /**
         * AsyncTask calls this on the main thread, so the callback may touch views.
         */
        override fun onPostExecute(result: Bitmap?) {
            callback(result)
        }
    }
}
