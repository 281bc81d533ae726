/*
 * Runs a card payment inside a WebView: it either tops up an amount with a new card or, when the
 * amount is 0, registers a card without paying. onCreate reads the arguments, and onCreateView
 * wires the save-card switch, the WebViewClient callbacks and the JavaScript bridge before calling
 * init. init asks PaymentUtil for a transaction and loads its payment_url. PIN entry comes back
 * through providePin, which either restarts init for a registration or sends the save-card choice
 * for the current transactionId. A finished payment page opens a status dialog, and both its
 * try-again and the error dialog's OK rerun init, which opens a new transaction.
 */
package com.calrabex.selfcare.topup.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calrabex.selfcare.R
import com.calrabex.selfcare.dialogs.ActionDialogFragment
import com.calrabex.selfcare.dialogs.BaseDialogFragment
import com.calrabex.selfcare.dialogs.PinDialogFragment
import com.calrabex.selfcare.fragments.BaseFragment
import com.calrabex.selfcare.manage_payment.dialogs.MngPaymentDialogFragment
import com.calrabex.selfcare.topup.dialogs.TopupNewCardDialogFragmentNew
import com.calrabex.selfcare.topup.models.PaymentResponse
import com.calrabex.selfcare.utils.PaymentUtil
import com.suke.widget.SwitchButton

class TopupNewCardFragmentNew : BaseFragment(), PinDialogFragment.PinDialog {
    private val TAG = "TopupNewCardFragmentNew"

    /**
     * Zero selects card registration instead of a top-up, as derived in onCreate.
     */
    private var topUpAmount : Int = 0
    private var transactionId: String? = null
    private var isNewCardRegistration: Boolean = false
    /**
     * Mirrors the switch. It is sent as text by informAboutSaveCard and resent after each new
     * transaction in processPaymentResponse.
     */
    private var saveCard: Boolean = false
    /**
     * Comes from the arguments, the PIN dialog or is cleared by unchecking the switch. A
     * registration in init starts only while it is non-null.
     */
    private var newPin: String? = null

    private lateinit var webView : WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var saveCardSwitch: SwitchButton

    private var actionType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            topUpAmount = it.getInt("topup_new_card_amount", 0)
            // For example, arguments without the amount key give 0, so the screen registers a
            // card.
            isNewCardRegistration = topUpAmount == 0
            actionType = it.getInt("ActionType")
            // Only a present PIN overwrites the field, so a missing key keeps the current value.
            if (it.getString("pin") != null)
                newPin = it.getString("pin")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutView = inflater.inflate(R.layout.fragment_topup_new_card_web, container, false)

        setTitleRes(R.string.topup_new_card_toolbar_title)
        setBackNavigation()

        // Registration has nothing to save, so the switch row is hidden. The PIN is asked for here
        // only for REGISTER_CARD; otherwise it must arrive in the arguments.
        if (isNewCardRegistration) {
            layoutView.findViewById<LinearLayout>(R.id.save_card_wrapper).visibility = View.GONE

            if (actionType == MngPaymentDialogFragment.REGISTER_CARD)
                showPinDialog()
        }

        progressBar = layoutView.findViewById(R.id.webview_progressbar)

        saveCardSwitch = layoutView.findViewById(R.id.save_card_switch)
        // The switch stays off until processPaymentResponse has a transactionId, because every
        // update informAboutSaveCard sends names that transaction.
        saveCardSwitch.isEnabled = false
        // Checking the switch waits for providePin to send true with the PIN. Unchecking it sends
        // false without a PIN.
        saveCardSwitch.setOnCheckedChangeListener { _, isChecked ->
            saveCard = isChecked

            if (isChecked) {
                showPinDialog()
            } else {
                newPin = null
                informAboutSaveCard()
            }
        }

        webView = layoutView.findViewById(R.id.topup_new_card_webview)
        // The first callback runs on the completion page, and the second on a main-frame or HTTP
        // error.
        webView.webViewClient = WebViewClient({
            checkPaymentStatus()
        }, { error ->
            showWebViewErrorDialog(error)
        })

        webView.settings.javaScriptEnabled = true
        // The page's scripts reach handleMessageFromWebView through the object named "android".
        webView.addJavascriptInterface(WebAppInterface({ message ->
            handleMessageFromWebView(message)
        }), "android")

        init()

        return layoutView
    }

    private fun init() {
        // The WebView stays hidden behind the progress bar until a payment URL has been loaded.
        progressBar.visibility = View.VISIBLE
        webView.visibility = View.GONE

        webView.loadBlankPage()

        if (isNewCardRegistration) {
            // With no PIN yet, no request is made, and providePin calls init again once a PIN
            // arrives.
            newPin?.let { PaymentUtil.getInstance().registerNewCard(it) {result: PaymentResponse ->
                processPaymentResponse(result)
            }}
        } else {
            PaymentUtil.getInstance().topupNewCard(topUpAmount) {result: PaymentResponse ->
                processPaymentResponse(result)
            }
        }

    }

    private fun processPaymentResponse(result: PaymentResponse) {
        // On any other result the progress bar stays shown and the WebView stays hidden.
        if (result.isSuccess || result.isTopupAccepted) {
            transactionId = result.jsonResponse["transaction_id"] as String
            val topupUrl: String = result.jsonResponse["payment_url"] as String

            webView.loadUrl(topupUrl)
            // A retry opens a new transaction, which is told of the save-card choice already made.
            if (saveCard) informAboutSaveCard(newPin)

            // From here on, toggling the switch can refer to a transaction.
            saveCardSwitch.isEnabled = true
            progressBar.visibility = View.GONE
            webView.visibility = View.VISIBLE
        }
    }

    override fun providePin(pin: String?) {
        newPin = pin

        // A registration cannot start without the PIN, so it is started now. A top-up attaches the
        // PIN to a true save-card update.
        if (isNewCardRegistration) {
            init()
        } else {
            informAboutSaveCard(pin)
        }
    }

    override fun pinCanceled() {
        // Unchecking fires the switch listener, which clears newPin and sends false.
        saveCardSwitch.isChecked = false
    }

    private fun showPinDialog() {
        val pinDialogFragment = PinDialogFragment(
            this,
            true,
            true
        )

        pinDialogFragment.show(hostFragmentManager, "PinDialogFragment")

        // A registration cannot go on without a PIN, so cancelling leaves the screen. In a top-up
        // only pinCanceled reacts.
        pinDialogFragment.setCancelListener {
            if (isNewCardRegistration)
                mainActivity.onBackPressed()
        }
    }

    private fun handleMessageFromWebView(message: String?) {
        // Once the page starts processing, the save-card choice is frozen. Other messages are
        // ignored.
        when (message) {
            "processing-payment" -> {
                saveCardSwitch.isEnabled = false
            }
        }
    }

    private fun checkPaymentStatus() {
        var checkPaymentDialog: ActionDialogFragment

        // Both dialogs get the current transactionId. Their try-again calls init, which replaces
        // transactionId with a new transaction.
        if (isNewCardRegistration) {
            checkPaymentDialog = MngPaymentDialogFragment(object : OnTryAgainClickListener {
                override fun onTryAgain() {
                    init()
                }
            }).apply {
                arguments = Bundle().apply {
                    putInt("ActionType", MngPaymentDialogFragment.REGISTER_CARD)
                    putString("transaction_id", transactionId)
                }
            }
        } else {
            checkPaymentDialog = TopupNewCardDialogFragmentNew(transactionId, topUpAmount,
                object : OnTryAgainClickListener {
                    override fun onTryAgain() {
                        init()
                    }
                }
            )
        }

        BaseDialogFragment.showDialog(hostFragmentManager, checkPaymentDialog, "TopupNewCardDialogFragmentNew")
    }

    private fun informAboutSaveCard(pin: String? = null) {
        // saveCard is sent as "true" or "false" along with the current time in milliseconds. The
        // result is only logged.
        PaymentUtil.getInstance().updateSaveCard(transactionId, "$saveCard", pin,
            System.currentTimeMillis()
        ) {result: PaymentResponse ->
            Log.i(TAG, "updateSaveCard succeed: ${result.isSuccess}")
        }
    }

    private fun showWebViewErrorDialog(error: String?) {
        val errorDialog = ActionDialogFragment(R.drawable.ic_alert,
            0, R.string.common_something_went_wrong, R.string.button_ok, 0).apply {
            // Because the dialog cannot be cancelled, its OK button is the only way out, and it
            // restarts the flow.
            isCancelable = false
        }

        errorDialog.setConfirmButtonClickListener {
            init()
            errorDialog.dismiss()
        }

        // The dialog is shown only while the fragment is attached. The exception is still recorded
        // either way, with isAdded in its message.
        if (isAdded) {
            BaseDialogFragment.showDialog(hostFragmentManager, errorDialog, "ActionDialogFragment")
        }

        // An error without text is not recorded.
        if (error != null) {
            // record exception
            FirebaseCrashlytics.getInstance().recordException(
                Exception(error + " (dialog shown - " + isAdded)
            )
        }
    }

    interface OnTryAgainClickListener {
        fun onTryAgain()
    }
}
