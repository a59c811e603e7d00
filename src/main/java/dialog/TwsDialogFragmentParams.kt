/*
 * Holds the title, texts, flags and identifier that a two-button dialog is shown with, and carries
 * them through an Android Parcel so they can travel in a Bundle or saved state. Two factory
 * methods build preset variants from resources. writeToParcel and ParamsCreator.createFromParcel
 * must visit the fields in the same order, with the optional color attr sent as a marker int and
 * then its value.
 */
package dialog

import android.os.Parcel
import android.os.Parcelable
import app.compat.AndroidResources
import res.ColorIds
import res.StringIds2

/**
 * okText and cancelText default to resource strings that are looked up when an instance is built
 * without them.
 */
data class TwsDialogFragmentParams(
        val id: String,
        val isSuppressible: Boolean = false,
        val dialogTitle: String,
        val desc: String? = null,
        val okText: String = AndroidResources.getString(StringIds2.ok),
        val cancelText: String = AndroidResources.getString(StringIds2.cancel),
        val alternativeOkColorAttr: Int? = null,
        val alternativeSuppressText: String? = null
) : Parcelable {
    companion object Defaults {
        @JvmField
        val CREATOR: Parcelable.Creator<TwsDialogFragmentParams> = ParamsCreator()

        @JvmStatic
        fun createDefault(): TwsDialogFragmentParams = TwsDialogFragmentParams(
                id = "216",
                dialogTitle = AndroidResources.getString(StringIds2.default_dialog_title),
                desc = AndroidResources.getString(StringIds2.default_dialog_desc),
                okText = AndroidResources.getString(StringIds2.default_dialog_ok),
                alternativeOkColorAttr = ColorIds.default_dialog_ok_color,
                cancelText = AndroidResources.getString(StringIds2.default_dialog_cancel)
        )

        /**
         * Unlike createDefault, this preset turns on suppression and adds suppress text, but keeps
         * the default cancel text and sets no alternative OK color.
         */
        fun createSuppressible(): TwsDialogFragmentParams = TwsDialogFragmentParams(
                id = "217",
                isSuppressible = true,
                dialogTitle = AndroidResources.getString(StringIds2.suppressible_dialog_title),
                desc = AndroidResources.getString(StringIds2.suppressible_dialog_desc),
                okText = AndroidResources.getString(StringIds2.suppressible_dialog_ok),
                alternativeSuppressText = AndroidResources.getString(StringIds2.suppressible_dialog_suppress_text)
        )
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(if (isSuppressible) 1 else 0)
        out.writeString(dialogTitle)
        out.writeString(desc)
        out.writeString(okText)
        out.writeString(cancelText)
        // A present color attr is written as a 1 marker followed by its value, an absent one as 0
        out.writeInt(alternativeOkColorAttr?.let {
            // The marker is written inside let while the outer writeInt's argument is still being
            // computed, so the 1 lands before the value; for null, let is skipped and only 0 is
            // written.
            out.writeInt(1)
            alternativeOkColorAttr
        } ?: 0)
        out.writeString(alternativeSuppressText)
    }

    override fun describeContents(): Int = 0

    class ParamsCreator : Parcelable.Creator<TwsDialogFragmentParams> {
        override fun createFromParcel(parcel: Parcel): TwsDialogFragmentParams {
            // These reads follow the exact write order; id, dialogTitle, okText and cancelText are
            // asserted non-null, so a null in any of them throws.
            return TwsDialogFragmentParams(
                    id = parcel.readString()!!,
                    isSuppressible = parcel.readInt() != 0,
                    dialogTitle = parcel.readString()!!,
                    desc = parcel.readString(),
                    okText = parcel.readString()!!,
                    cancelText = parcel.readString()!!,
                    alternativeOkColorAttr = parcel.readInt().let {
                        // A 0 marker means no value follows; otherwise the next int is the attr,
                        // so writing 1 then 7 reads back as 7, and an attr of 0 still round-trips
                        // because its marker is 1.
                        if (it == 0)
                            null
                        else
                            parcel.readInt()
                    },
                    alternativeSuppressText = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<TwsDialogFragmentParams?> = arrayOfNulls(size)
    }
}
