/*
 * Pulses one of two highlight views while the app configuration's qd4ItemsHighlight flags ask for
 * it. Bit 1 selects the market-data view and bit 4 the page-config view, and the market-data view
 * wins when both are set. Construction reads the flags, sets both views' visibility, starts the
 * pulse, and ties pause and resume to the app bar's offset. With flags of 0, no animator is
 * created and every later call does nothing. refreshHighlight clears one view's bit in the
 * configuration and moves the pulse on, while restoreHighlight brings a view back from GONE.
 */
package sab.gt.activity.contractdetails4

import android.animation.Animator
import android.animation.AnimatorInflater
import android.view.View
import com.google.android.material.appbar.AppBarLayout
import sab.gt.app.R
import app.shared.persistent.AppConfig

class HighlightController(
    val mktDataHighlighter: View,
    val pageConfigHighlighter: View,
    appBarLayout: AppBarLayout
) {
    /**
     * The view the shared animator currently targets, or null when nothing pulses.
     */
    var activeHighlighter: View? = null
    val pulseAnimator: Animator?

    init {
        this.activeHighlighter = null
        val settings = this.highlightSettings
        val highlightFlags: Int = settings?.qd4ItemsHighlight ?: 0
        this.updateVisibilities(highlightFlags)
        if (highlightFlags == 0) {
            this.pulseAnimator = null
        } else {
            val animator: Animator =
                AnimatorInflater.loadAnimator(mktDataHighlighter.context, R.animator.pulsing_anim)
            this.pulseAnimator = animator
            this.startHighlight(animator, highlightFlags)
            appBarLayout.addOnOffsetChangedListener(AppBarOffsetListener())
        }
    }

    val highlightSettings: AppConfig?
        get() = AppConfig.instance

    fun startHighlight(animator: Animator, highlightFlags: Int) {
        // Views already GONE are skipped. If neither view qualifies, the pulse is cancelled and no
        // view is active.
        if ((highlightFlags and 1) != 0 && this.mktDataHighlighter.visibility != View.GONE) {
            this.switchHighlight(animator, this.mktDataHighlighter)
        } else if ((highlightFlags and 4) != 0 && this.pageConfigHighlighter.visibility != View.GONE) {
            this.switchHighlight(animator, this.pageConfigHighlighter)
        } else {
            this.activeHighlighter = null
            animator.cancel()
        }
    }

    fun switchHighlight(animator: Animator, highlighter: View) {
        val previous = this.activeHighlighter
        // Re-targeting the active view does nothing, so a running pulse is not restarted. The
        // previous view goes INVISIBLE and keeps its space.
        if (previous != highlighter) {
            previous?.visibility = View.INVISIBLE
            highlighter.visibility = View.VISIBLE
            animator.setTarget(highlighter)
            animator.start()
            this.activeHighlighter = highlighter
        }
    }

    fun refreshHighlight(highlighterView: View) {
        val animator = this.pulseAnimator
        if (animator != null) {
            val settings = this.highlightSettings
            if (settings != null) {
                val changed: Boolean
                if (highlighterView == this.mktDataHighlighter) {
                    changed = settings.disableQd4ItemHighlight(1)
                } else {
                    if (highlighterView != this.pageConfigHighlighter) {
                        return
                    }
                    changed = settings.disableQd4ItemHighlight(4)
                }
                // Example: flags 5 pulse the market-data view. Refreshing it clears bit 1, and if
                // the flags then read 4, that view ends INVISIBLE and the page-config view starts
                // pulsing. If nothing changed, nothing happens.
                if (changed) {
                    val highlightFlags = settings.qd4ItemsHighlight
                    this.updateVisibilities(highlightFlags)
                    this.startHighlight(animator, highlightFlags)
                }
            }
        }
    }

    fun setHighlightVisibility(highlightFlags: Int, bit: Int, view: View) {
        // GONE is sticky here: a GONE view stays GONE even when its bit is set, and a set bit only
        // turns a shown view INVISIBLE until startHighlight picks it.
        view.setVisibility(if ((highlightFlags and bit) != 0 && view.visibility != View.GONE) View.INVISIBLE else View.GONE)
    }

    fun updateVisibilities(highlightFlags: Int) {
        this.setHighlightVisibility(highlightFlags, 1, this.mktDataHighlighter)
        this.setHighlightVisibility(highlightFlags, 4, this.pageConfigHighlighter)
    }

    fun pauseHighlight() {
        val animator = this.pulseAnimator
        if (animator != null) {
            this.activeHighlighter?.visibility = View.INVISIBLE
            animator.pause()
        }
    }

    fun resumeHighlight() {
        val animator = this.pulseAnimator
        if (animator != null) {
            this.activeHighlighter?.visibility = View.VISIBLE
            animator.resume()
        }
    }

    fun restoreHighlight(highlighterView: View) {
        val animator = this.pulseAnimator
        if (animator != null) {
            val settings = this.highlightSettings
            if (settings != null) {
                // Only a GONE highlighter is brought back. Making it INVISIBLE lets startHighlight
                // consider it, and it pulses only if its bit is still set and the market-data view
                // does not take priority.
                if ((highlighterView === this.mktDataHighlighter || highlighterView === this.pageConfigHighlighter) && highlighterView.visibility == View.GONE) {
                    highlighterView.visibility = View.INVISIBLE
                    this.startHighlight(animator, settings.qd4ItemsHighlight)
                }
            }
        }
    }

    // Pulses only while the app bar is fully expanded
    inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        public override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // Pausing also makes the active view INVISIBLE and resuming makes it VISIBLE, so the
            // highlight disappears while the bar is collapsed.
            if (verticalOffset == 0) {
                this@HighlightController.resumeHighlight()
            } else {
                this@HighlightController.pauseHighlight()
            }
        }
    }

    companion object
}
