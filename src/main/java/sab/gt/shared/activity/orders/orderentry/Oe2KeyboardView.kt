/*
 * Draws a numeric keypad and sends each key press two ways: as a TextEdit to the character
 * listener and as a commit or delete on the input connection, skipping either one when it is null.
 * setInputType later changes the visibility of the dot, minus and extra keys. Holding delete
 * repeats it through TouchRepeater.
 */
package sab.gt.shared.activity.orders.orderentry

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import res.Drawables
import res.LayoutIds
import res.ViewIds
import app.shared.util.BaseUIUtil
import utils.CommonUtils2

class Oe2KeyboardView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {
	
	private val minusKey: View
	private val extraKeyOne: View
	private val extraKeyTwo: View
	
	var m_onCharacterClickedListener: CharacterListener? = null
	var inputConnection: InputConnection? = null
	
	init {
		// The key lookups below need this layout attached to the view first.
		CommonUtils2.setView(this, LayoutIds.oe2KeyboardView, true)
		orientation = HORIZONTAL
		
		findViewById<View>(ViewIds.key0).setOnClickListener(this::onZeroClicked)
		findViewById<View>(ViewIds.key1).setOnClickListener(this::onOneClicked)
		findViewById<View>(ViewIds.key2).setOnClickListener(this::onTwoClicked)
		findViewById<View>(ViewIds.key3).setOnClickListener(this::onThreeClicked)
		findViewById<View>(ViewIds.key4).setOnClickListener(this::onFourClicked)
		findViewById<View>(ViewIds.key5).setOnClickListener(this::onFiveClicked)
		findViewById<View>(ViewIds.key6).setOnClickListener(this::onSixClicked)
		findViewById<View>(ViewIds.key7).setOnClickListener(this::onSevenClicked)
		findViewById<View>(ViewIds.key8).setOnClickListener(this::onEightClicked)
		findViewById<View>(ViewIds.key9).setOnClickListener(this::onNineClicked)
		findViewById<View>(ViewIds.keyDot).setOnClickListener(this::onDotClicked)
		minusKey = findViewById<View>(ViewIds.keyMinus).also { it.setOnClickListener(this::onMinusClicked) }
		findViewById<View>(ViewIds.keyDelete).apply {
			foreground = AppCompatResources.getDrawable(context, Drawables.deleteKeyForeground)
			// TouchRepeater only adds repeats; returning false from it lets this click listener
			// still fire once on release.
			setOnTouchListener(TouchRepeater())
			setOnClickListener(this@Oe2KeyboardView::onDeleteClicked)
		}
		
		extraKeyOne = findViewById(ViewIds.extraKeyOne)
		extraKeyTwo = findViewById(ViewIds.extraKeyTwo)
	}
	
	fun appendText(text: String) {
		// The listener gets a TextAppender so it can apply the same character to its own text,
		// where a second dot is ignored.
		this.m_onCharacterClickedListener?.onTextEdit(TextAppender(text))
		// A newCursorPosition of 1 places the cursor just after the committed text.
		inputConnection?.commitText(text, 1)
	}
	
	fun deleteCharacter() {
		// BackspaceAction drops only the last character of the listener's text, whatever the
		// cursor or selection in the input connection.
		this.m_onCharacterClickedListener?.onTextEdit(BackspaceAction())
		inputConnection?.let {
			// Replace a selection if there is one, otherwise remove the character before the cursor
			if (it.getSelectedText(0) == null) {
				it.deleteSurroundingText(1, 0)
			} else {
				it.commitText("", 1)
			}
		}
	}
	
	private fun onZeroClicked(view: View) = this.appendText("0")
	
	private fun onOneClicked(view: View) = this.appendText("1")
	
	private fun onTwoClicked(view: View) = this.appendText("2")
	
	private fun onThreeClicked(view: View) = this.appendText("3")
	
	private fun onFourClicked(view: View) = this.appendText("4")
	
	private fun onFiveClicked(view: View) = this.appendText("5")
	
	private fun onSixClicked(view: View) = this.appendText("6")
	
	private fun onSevenClicked(view: View) = this.appendText("7")
	
	private fun onEightClicked(view: View) = this.appendText("8")
	
	private fun onNineClicked(view: View) = this.appendText("9")
	
	private fun onDotClicked(view: View) = this.appendText(".")
	
	private fun onMinusClicked(view: View) = this.appendText("-")
	
	private fun onDeleteClicked(view: View) = this.deleteCharacter()
	
	fun setInputType(inputType: Int) {
		// Matched by exact value: a value combining a class and flags matches no branch and leaves
		// every key as it is.
		when (inputType) {
			InputType.TYPE_NUMBER_FLAG_DECIMAL -> {
				BaseUIUtil.setInvisibleOrVisible(findViewById(ViewIds.keyDot), true)
			}
			InputType.TYPE_CLASS_NUMBER -> {
				BaseUIUtil.setInvisibleOrVisible(findViewById(ViewIds.keyDot), false)
			}
			InputType.TYPE_NUMBER_FLAG_SIGNED -> {
				extraKeyOne.visibility = VISIBLE
				extraKeyTwo.visibility = VISIBLE
				minusKey.visibility = VISIBLE
			}
		}
	}
	
	interface CharacterListener {
		fun onTextEdit(edit: TextEdit)
	}
	
	interface TextEdit {
		/**
		 * Returns the new text computed from the current one; for example BackspaceAction turns
		 * "12.5" into "12.".
		 */
		fun transform(currentText: String): String
	}
	
	// Repeats clicks on the pressed view while it is held down
	class TouchRepeater : View.OnTouchListener {
		private val handler: Handler = Handler()
		private val hitRect: Rect = Rect()
		private var pressedView: View? = null
		/**
		 * Clicks the held view, then reschedules itself every 100 ms until stopRepeat removes it.
		 */
		private val repeatRunnable: Runnable = object : Runnable {
			override fun run() {
				pressedView?.performClick()
				handler.postDelayed(this, 100)
			}
		}
		
		override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
			when (motionEvent.action) {
				MotionEvent.ACTION_DOWN -> {
					pressedView = view
					// Repeating starts 400 ms after press: holding 650 ms gives repeats at 400,
					// 500 and 600 ms, plus the normal click on release, so four deletions.
					handler.postDelayed(repeatRunnable, 400)
				}
				MotionEvent.ACTION_MOVE -> {
					view.getHitRect(hitRect)
					// getHitRect is in parent coordinates while the event is view-local, so adding
					// left and top makes them comparable; leaving the key stops repeating.
					if (!hitRect.contains(motionEvent.x.toInt() + view.left, motionEvent.y.toInt() + view.top)) {
						stopRepeat()
					}
				}
				else -> {
					stopRepeat()
				}
			}
			// Not consuming the event keeps the view's own press and click handling.
			return false
		}
		
		fun stopRepeat() {
			this.handler.removeCallbacks(this.repeatRunnable)
		}
	}
}
