/*
 * Keeps per-user counters in a JSON object that the user's persistent storage holds as one string,
 * keyed by each CounterType's counterName. Each public operation gets the storage instance and
 * takes the parsed object from loadCounters. The CounterType then reads or changes its own entry,
 * and the whole object is written back as a string after any change. The parsed object is cached
 * and edited in place, so the cache and what gets written are the same object. clearCache makes
 * the next call read storage again.
 */
package shared.app

import control.Control
import org.json.JSONException
import org.json.JSONObject
import app.shared.persistent.PersistentSettingsApi
import app.shared.persistent.UserPersistentStorage
import text.CoreUtils
import utils.MessageUtils

object CounterMgr {

    /**
     * Parsed counters shared by every operation; null until the first load and again after
     * clearCache.
     */
    private var cachedCounters: JSONObject? = null

    @JvmStatic
    fun getCount(counterType: CounterType): Int {
        val persistentStorage = UserPersistentStorage.getInstance()
        return when {
            // With no storage instance the count reads as 0, the same as for a counter never
            // recorded.
            persistentStorage != null -> counterType.count(loadCounters(persistentStorage))
            else -> 0
        }
    }

    @JvmStatic
    fun increaseCount(counterType: CounterType) {
        UserPersistentStorage.getInstance()?.run {
            val storedCounter = loadCounters(this)
            counterType.increase(storedCounter)
            // Writes back the whole counters object, not only this counter's entry.
            this.setCounters(storedCounter.toString())
        }
    }

    @JvmStatic
    fun markProcessed(counterType: CounterType, processed: Boolean) {
        UserPersistentStorage.getInstance()?.run {
            val storedCounter = loadCounters(this)
            // Only changes an entry that already exists; for a counter never increased, the object
            // is written back unchanged.
            counterType.processed(storedCounter, processed)
            this.setCounters(storedCounter.toString())
        }
    }

    @JvmStatic
    fun isProcessed(counterType: CounterType): Boolean {
        // With no storage instance, or no entry for this counter, the result is true.
        return UserPersistentStorage.getInstance()?.run {
            val storedCounter = loadCounters(this)
            counterType.processed(storedCounter)
        } ?: true
    }

    @JvmStatic
    fun clearCache() {
        this.cachedCounters = null
    }

    @JvmStatic
    fun resetCounter(counterType: CounterType) {
        UserPersistentStorage.getInstance()?.run {
            val storedCounter = loadCounters(this)
            // Removing the entry means later reads give count 0 and processed true until the next
            // increase.
            counterType.reset(storedCounter, this)
            this.setCounters(storedCounter.toString())
        }
    }

    fun loadCounters(persistentStorage: PersistentSettingsApi): JSONObject {
        // A cache hit returns the same mutable object, so edits made by one operation are seen by
        // every later reader.
        this.cachedCounters?.run {
            return this
        }

        val counterStr = persistentStorage.getCounters()
        // Empty stored text and unparsable text both start from an empty object; a parse error is
        // logged and the empty object is cached, so the next write replaces the bad stored value.
        this.cachedCounters = try {
            when {
                CoreUtils.isNotEmpty(counterStr) -> JSONObject(counterStr)
                else -> JSONObject()
            }
        } catch (ignore: JSONException) {
            MessageUtils.logException(ignore)
            JSONObject()
        }

        return this.cachedCounters!!
    }


    /**
     * Each constant names its entry in the stored object and caps its count; an entry is an object
     * holding a processed flag and the count.
     */
    enum class CounterType(
        val counterName: String,
        val maximumValue: Int
    ) {

        @Suppress("SpellCheckingInspection")
        LOGIN("LOGIN_COUNTER", Integer.MAX_VALUE) {
            override fun reset(storedCounter: JSONObject, persistentStorage: PersistentSettingsApi) {
                super.reset(storedCounter, persistentStorage)
                persistentStorage.setFeedBackTooltipShown(false)
            }
        },
        /**
         * Its one-argument increase sets the processed flag from the login flag in Control instead
         * of false.
         */
        ORDER_SUBMIT("ORDER_SUBMIT_COUNTER", 6) {
            override fun increase(storedCounter: JSONObject) {
                increase(storedCounter, Control.getInstance().getLoginFlag())
            }
        };

        open fun increase(storedCounter: JSONObject) {
            this.increase(storedCounter, false)
        }

        fun processed(storedCounter: JSONObject, processed: Boolean) {
            storedCounter.optJSONObject(this.counterName)?.run {
                this.put(PROCESSED, processed)
            }
        }

        /**
         * Sets the processed flag on every call but raises the count only while it stays within
         * maximumValue; for ORDER_SUBMIT at 6, newValue 7 fails the check, so the count stays 6
         * while the flag still changes. A missing entry starts at 1.
         */
        fun increase(storedCounter: JSONObject, processed: Boolean) {
            val counterValue = storedCounter.optJSONObject(this.counterName)
            when {
                counterValue != null -> {
                    counterValue.put(PROCESSED, processed)
                    val newValue = counterValue.getInt(VALUE) + 1
                    when {
                        this.maximumValue >= newValue -> counterValue.put(VALUE, newValue)
                    }
                }
                else -> registerNew(storedCounter, processed)
            }
        }

        fun processed(storedCounter: JSONObject): Boolean {
            val counterValue = storedCounter.optJSONObject(this.counterName)
            // An entry without the flag reads false, while a missing entry reads true.
            return counterValue?.optBoolean(PROCESSED) ?: true
        }

        fun count(storedCounter: JSONObject): Int {
            val counterValue = storedCounter.optJSONObject(this.counterName)
            return counterValue?.optInt(VALUE) ?: 0
        }

        open fun reset(storedCounter: JSONObject, persistentStorage: PersistentSettingsApi) {
            storedCounter.remove(this.counterName)
        }

        /**
         * Replaces any existing entry for this counter with a fresh one at count 1.
         */
        @Throws(JSONException::class)
        fun registerNew(storedCounter: JSONObject, processed: Boolean): JSONObject {
            val counterValue = JSONObject()
            counterValue.put(PROCESSED, processed)
            counterValue.put(VALUE, 1)
            storedCounter.put(this.counterName, counterValue)
            return counterValue
        }

        companion object {
            private const val PROCESSED = "p"
            private const val VALUE = "v"
        }
    }
}
