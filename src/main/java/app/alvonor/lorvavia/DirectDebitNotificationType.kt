/*
 * Maps each direct-debit notification type to a string id used in fragment arguments and to the
 * string resource ids for its two labels and its action button. The authorize and recover types
 * share the same two labels and differ only in button text, and findById turns a stored id back
 * into a constant.
 */
package app.alvonor.lorvavia

import res.StringIds2

/**
 * Types for Direct Debit notifications
 */
enum class DirectDebitNotificationType(val id: String) {
    AUTHORIZE_DIRECT_DEBITS("auth_dd") {
        override fun actionButtonText() = StringIds2.authorizeDirectDebitsAction

        override fun label1Text(): Int {
            return StringIds2.lorvaViaNotificationLabel1
        }

        override fun label2Text(): Int {
            return StringIds2.lorvaViaNotificationLabel2
        }

    },
    RECOVER_IB_KEY("recover_dd") {
        override fun actionButtonText(): Int {
            return StringIds2.recoverLorvaViaAction
        }

        override fun label1Text(): Int {
            return StringIds2.lorvaViaNotificationLabel1
        }

        override fun label2Text(): Int {
            return StringIds2.lorvaViaNotificationLabel2
        }
    },
    REVIEW_DIRECT_DEBITS("review_dd") {

        override fun actionButtonText(): Int {
            return StringIds2.reviewDirectDebitsAction
        }

        override fun label1Text(): Int {
            return StringIds2.reviewDirectDebitsLabel1
        }

        override fun label2Text(): Int {
            return StringIds2.reviewDirectDebitsLabel2

        }
    };

    abstract fun actionButtonText(): Int

    abstract fun label1Text(): Int

    abstract fun label2Text(): Int

    companion object {
        @JvmStatic
        fun findById(id: String?): DirectDebitNotificationType? = values().find { it.id == id }
    }
}
