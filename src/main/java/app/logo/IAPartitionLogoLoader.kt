package app.logo

import app.files.DefaultImageLoader
import app.files.ImageFileLoader
import app.files.ImageLoader
import ixrivik.IxriVik

/**
 * Loads the logos of the IA partitions (models). The partition data (PartitionDataCache) carries
 * each logo's full URL, so the loader works without a base prefix; bitmaps are kept in the
 * loader's memory cache and files through the default image file loader.
 */
object IAPartitionLogoLoader {

    @JvmStatic
    val imageLoader: ImageLoader = object : ImageLoader() {
        override fun loader(): ImageFileLoader = DefaultImageLoader.getInstance()

        // full URLs: the key of a logo is its URL as is
        override fun initialize() {
            prefix = ""
        }

        override fun getCacheName(): String = "IAPartitionLogoLoader"
    }

    /** Loads the logo at the URL for the view with the given key; the callback gets null on failure. */
    fun loadLogo(url: String, key: Int, callback: ImageLoader.Callback) {
        imageLoader.getImage(url, key, callback)
    }

    fun addListener(listener: IxriVik.LoaderListener) {
        imageLoader.addListener(listener)
    }

    fun removeListener(listener: IxriVik.LoaderListener) {
        imageLoader.removeListener(listener)
    }
}
