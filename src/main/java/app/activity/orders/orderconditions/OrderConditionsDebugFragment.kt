/*
 * Lets a developer edit order-conditions JSON and a few flags, launch OrderConditionsActivity with
 * them, and see the JSON that activity returns, pretty-printed. All edited values live on the
 * OrderConditionsSubscription from getOrCreateSubscription. onViewCreatedGuarded first seeds each
 * switch and text field from it, then attaches a listener that writes every change back, so the
 * values are kept there rather than only in the views. Both buttons launch through resultLauncher.
 * Its callback stores the returned JSON as pendingText and renders it. "Load from result" then
 * relaunches with pendingText as input. The time-in-force name and conid fields are read straight
 * from the views at launch and are never stored.
 */
package app.activity.orders.orderconditions

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.GsonBuilder
import control.Control
import org.json.JSONException
import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.util.RequestCodes
import utils.CommonUtils2

/**
 * Debug fragment that launches OrderConditionsActivity with custom order conditions json and shows the
 * json it returns.
 */
class OrderConditionsDebugFragment : BaseFragment<OrderConditionsSubscription>() {

    /**
     * Builds the subscription that getOrCreateSubscription hands back; extraData is ignored.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): OrderConditionsSubscription {
        return OrderConditionsSubscription(key)
    }

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val bundle = result.data?.extras

            // Any other result code, or a result without extras, leaves pendingText and the result
            // view as they were; the inner when repeats the same check.
            if (result.resultCode == RequestCodes.ORDER_CONDITIONS_RESULT && bundle != null) {
                when (result.resultCode) {
                    RequestCodes.ORDER_CONDITIONS_RESULT -> {
                        var resultJson =
                            bundle.getString("sab.gt.act.order.orderData.conditions.json")
                        if (resultJson != null) {
                            // Stored before rendering so that btnLoadFromResult and a later
                            // onViewCreatedGuarded can reuse the last result.
                            getOrCreateSubscription().pendingText = resultJson
                            updateResult(getOrCreateSubscription().pendingText)
                        }
                    }
                }
            }
        }

    /**
     * Parses the text and serializes it again for display. When fromJsonOrNull yields null, the
     * method returns early and the view keeps its previous text. Only fields mapped by
     * OrderConditionsMessage reach the output.
     */
    private fun updateResult(text: String?) {
        val conditionDataMessage: OrderConditionsMessage =
            CommonUtils2.fromJsonOrNull(text, OrderConditionsMessage::class.java) ?: return

        // view is null once the fragment's view is gone, so the text is set through a safe call.
        val resultView = view?.findViewById<TextView>(R.id.tvResult)

        val usedGson = GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create()

        val resultJson = usedGson.toJson(conditionDataMessage)
        resultView?.text = resultJson
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val customView: View = inflater.inflate(R.layout.fragment_order_conditions_debug, container, false)
        return customView
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Each switch is seeded before its listener is attached, so the initial setChecked does
        // not fire a write back into the subscription.
        view.findViewById<SwitchCompat>(R.id.swIsModifyMode).setChecked(getOrCreateSubscription().isModifyMode)
        view.findViewById<SwitchCompat>(R.id.swIsModifyMode)
            .setOnCheckedChangeListener { _, isChecked ->
                getOrCreateSubscription().isModifyMode = (isChecked)
            }

        // The animations switch is bound to isPendingChanges, which is passed on as
        // useListAnimations when launching.
        view.findViewById<SwitchCompat>(R.id.swUseAnimations).setChecked(getOrCreateSubscription().isPendingChanges)
        view.findViewById<SwitchCompat>(R.id.swUseAnimations)
            .setOnCheckedChangeListener { _, isChecked ->
                getOrCreateSubscription().isPendingChanges = (isChecked)
            }

        view.findViewById<SwitchCompat>(R.id.swIsConditionalCancellationAllowed)
            .setChecked(getOrCreateSubscription().isAllowed)
        view.findViewById<SwitchCompat>(R.id.swIsConditionalCancellationAllowed)
            .setOnCheckedChangeListener { _, isChecked ->
                getOrCreateSubscription().isAllowed = (isChecked)
            }

        // The outside-trading-hours switch is bound to isBusy and passed as isOutsideTradingHoursAllowed.
        view.findViewById<SwitchCompat>(R.id.swIsOutsideTradingHoursAllowed)
            .setChecked(getOrCreateSubscription().isBusy)
        view.findViewById<SwitchCompat>(R.id.swIsOutsideTradingHoursAllowed)
            .setOnCheckedChangeListener { _, isChecked ->
                getOrCreateSubscription().isBusy = (isChecked)
            }



        // setText runs before addTextChangedListener, so filling the field does not echo back;
        // afterwards every edit replaces the whole stored string.
        view.findViewById<EditText>(R.id.etOrderConditionMessage).setText(getOrCreateSubscription().orderConditionsJson)
        view.findViewById<EditText>(R.id.etOrderConditionMessage)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    getOrCreateSubscription().orderConditionsJson = s.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })



        view.findViewById<EditText>(R.id.etAvailableConditions).setText(getOrCreateSubscription().availableConditionsJson)
        view.findViewById<EditText>(R.id.etAvailableConditions).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                getOrCreateSubscription().availableConditionsJson = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Does nothing when there is no current account. The final positional emptyList() fills
        // the last constructor parameter.
        view.findViewById<Button>(R.id.btnStart).setOnClickListener {
            val accountID = Control.getInstance().getCurrentAccount()?.accountId() ?: return@setOnClickListener

            OrderConditionsActivity.launch(
                requireActivity(),
                resultLauncher,
                OrderConditionsFragmentParams(
                    orderConditionsMessageJson = getOrCreateSubscription().orderConditionsJson,
                    availableConditionListJson = getOrCreateSubscription().availableConditionsJson,
                    isConditionalCancellationAllowed = getOrCreateSubscription().isAllowed,
                    isOutsideTradingHoursAllowed = getOrCreateSubscription().isBusy,
                    timeInForceTokenDisplayName = view.findViewById<EditText>(R.id.etTimeInForceDisplayName).text.toString(),
                    useListAnimations = getOrCreateSubscription().isPendingChanges,
                    isModifyMode = getOrCreateSubscription().isModifyMode,
                    selectedAccountOrAllocId = accountID,
                    contractConidEx = view.findViewById<EditText>(R.id.etContractConIdEx).text.toString(),
                    emptyList()
                ),
                true
            )
        }

        view.findViewById<Button>(R.id.btnLoadFromResult).setOnClickListener {
            // There is nothing to relaunch until a non-blank result has been stored by the result
            // callback.
            if (getOrCreateSubscription().pendingText.isBlank()) {
                return@setOnClickListener
            }
            val accountID = Control.getInstance().getCurrentAccount()?.accountId() ?: return@setOnClickListener

            // Uses the same parameters as btnStart, except that the conditions JSON is the last
            // returned result; the text in etOrderConditionMessage is ignored here.
            OrderConditionsActivity.launch(
                requireActivity(),
                resultLauncher,
                OrderConditionsFragmentParams(
                    orderConditionsMessageJson = getOrCreateSubscription().pendingText,
                    availableConditionListJson = getOrCreateSubscription().availableConditionsJson,
                    isConditionalCancellationAllowed = getOrCreateSubscription().isAllowed,
                    isOutsideTradingHoursAllowed = getOrCreateSubscription().isBusy,
                    timeInForceTokenDisplayName = view.findViewById<EditText>(R.id.etTimeInForceDisplayName).text.toString(),
                    useListAnimations = getOrCreateSubscription().isPendingChanges,
                    isModifyMode = getOrCreateSubscription().isModifyMode,
                    selectedAccountOrAllocId = accountID,
                    contractConidEx = view.findViewById<EditText>(R.id.etContractConIdEx).text.toString(),
                    emptyList()
                ),
                true
            )
        }

        // Shows any earlier stored result again when the view is recreated.
        updateResult(getOrCreateSubscription().pendingText)
    }


    companion object {
        fun newInstance(): OrderConditionsDebugFragment {
            return OrderConditionsDebugFragment()
        }
    }
}
