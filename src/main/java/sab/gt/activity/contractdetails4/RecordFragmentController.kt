/*
 * Subscribes a callback to a Record and runs each record change on the UI thread of the attached
 * ContractDetails4Fragment. Attaching a fragment is separate from registering the listener.
 * Changes that arrive with no fragment attached, or when activityIfSafe is null, are dropped. The
 * subscription's market flags and portfolio come from a FlagProvider, which the secondary
 * constructor builds from fixed flags and an optional tag set.
 */
package sab.gt.activity.contractdetails4

import control.Control
import control.MarketDataChanges
import control.PortfolioSource
import control.Record
import app.flags.IntFlags
import portfolio.TagSet

/**
 * Manages a listener on a Record and forwards record updates to the
 * attached ContractDetails4Fragment.
 */
open class RecordFragmentController(
  val record: Record,
  val flagProvider: FlagProvider
) {
  @JvmOverloads
  constructor(
    record: Record,
    mktFlags: IntFlags,
    portfolio: TagSet? = null
  ) : this(record, object : FlagProvider {
    override val mktFlags: IntFlags
      get() = mktFlags

    // A null portfolio yields a new empty TagSet on every read.
    override val portfolio: TagSet
      get() = portfolio ?: TagSet()
  })

  var currentFragment: ContractDetails4Fragment? = null
    private set

  val fragment: ContractDetails4Fragment?
    get() = currentFragment

  fun attachFragment(fragment: ContractDetails4Fragment) {
    currentFragment = fragment
    // Attaching refreshes the fragment at once with null changes, so it shows the record's current
    // state.
    updateFragmentUi(fragment, record, null)
  }

  fun detachFragment() {
    currentFragment = null
  }

  val callback: PortfolioSource = object : PortfolioSource {
    override fun onRecordChange(r: Record, changes: MarketDataChanges?) {
      val host = fragment
      val activity = host?.activityIfSafe
      activity?.runOnUiThread { 
        // The fragment is read again inside the runnable because it may have been detached before
        // the runnable runs.
        val frag = fragment
        if (frag != null) updateFragmentUi(frag, r, changes)
      }
    }

    override fun getPortfolio(): TagSet {
      // When the cache manager has the portfolio off, an empty TagSet is reported instead of the
      // provider's.
      return if (Control.getInstance().cacheManager.isPortfolioEnabled()) flagProvider.portfolio else TagSet()
    }

    override fun getConnection(): IntFlags = flagProvider.mktFlags
  }

  open fun registerListener() {
    // A snapshot is sent only when subscribeListener returns true.
    if (record.subscribeListener(callback, true)) {
      Control.getInstance().sendRecordSnapshot(record)
    }
  }

  open fun unregisterListener() {
    if (record.unsubscribeListener(callback, true)) {
      Control.getInstance().sendRecordSnapshot(record)
    }
  }

  /**
   * Memperbarui UI Fragment dari record.
   */
  open fun updateFragmentUi(fragment: ContractDetails4Fragment, r: Record, changes: MarketDataChanges?) {
    fragment.updateFromRecordUi(r, changes)
  }

  interface FlagProvider {
    val mktFlags: IntFlags
    val portfolio: TagSet
  }
}
