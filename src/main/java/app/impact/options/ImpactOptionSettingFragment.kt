package app.impact.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.shared.persistent.AppConfig
import sab.gt.app.R

/**
 * The option chain's settings panel (opened over the chain, on its back stack): which column set
 * the chain shows. The choice is stored in AppConfig and the chain rebuilds its columns.
 */
class ImpactOptionSettingFragment : Fragment() {

    /** The chain's column sets; the code is what AppConfig stores (layoutType reads it back). */
    enum class ColumnMode(private val codeName: String, val labelRes: Int) {
        SIMPLE("SIMPLE", R.string.SIMPLE),
        DETAILED("DETAILED", R.string.DETAILED);

        fun codeName(): String = codeName

        companion object {
            /** An empty or unknown stored code is the simple set, as the chain's layoutType reads it. */
            @JvmStatic
            fun fromCode(code: String?): ColumnMode = values().firstOrNull { it.codeName == code } ?: SIMPLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Opaque and clickable: the panel lies over the chain and takes its touches.
            setBackgroundColor(context.getColor(android.R.color.background_light))
            isClickable = true
        }
        panel.addView(TextView(context).apply { setText(R.string.SETTINGS) })
        val current = ColumnMode.fromCode(AppConfig.instance.getImpactOptionsColumnMode())
        val group = RadioGroup(context)
        ColumnMode.values().forEach { mode ->
            group.addView(RadioButton(context).apply {
                id = View.generateViewId()
                tag = mode
                setText(mode.labelRes)
                isChecked = mode == current
            })
        }
        group.setOnCheckedChangeListener { radioGroup, checkedId ->
            val mode = radioGroup.findViewById<View>(checkedId)?.tag as? ColumnMode ?: return@setOnCheckedChangeListener
            if (mode.codeName() != AppConfig.instance.getImpactOptionsColumnMode()) {
                AppConfig.instance.setImpactOptionsColumnMode(mode.codeName())
                (parentFragment as? ImpactOptionChainFragment)?.reloadColumns()
            }
        }
        panel.addView(group)
        return panel
    }
}
