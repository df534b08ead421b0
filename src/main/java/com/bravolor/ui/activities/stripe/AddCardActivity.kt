/*
 * Checks the card form locally, then runs two asynchronous steps in a chain: the tokenizer call,
 * and on its success the server call carrying the token id. One progress dialog spans both steps.
 * It is shown before tokenizing and closed by whichever callback ends the chain, and each callback
 * returns early once the activity is finishing. A 200 response code sets RESULT_OK and finishes;
 * any other code goes to handleError.
 */
package com.bravolor.ui.activities.stripe

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.CardType
import com.network.ApiClient
import com.network.api.CardApi
import com.network.model.CardResponse
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import kotlinx.android.synthetic.main.activity_add_card.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adds a card: the tokenizer turns the typed card into a token, and only that token goes to the
 * server. Started for result by CardListActivity, it returns the new card under "data".
 */
class AddCardActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)
        setUpToolbar(getString(R.string.lbl_add_card))
        btnSave.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btnSave -> {
                AppUtils.hideKeyboard(this)
                // The expiry is typed as MM/YY.
                val expiry = editExpiry.text.toString().trim().split("/")
                // getOrNull gives null instead of throwing, so "12" with no slash, or "aa/bb",
                // falls into the expiry message below.
                val expMonth = expiry.getOrNull(0)?.toIntOrNull()
                val expYear = expiry.getOrNull(1)?.toIntOrNull()
                val number = editCardNumber.text.toString().replace(" ", "")
                val cvc = editCvc.text.toString().trim()
                when {
                    number.isEmpty() -> showSnackbar("Please enter card number")
                    // The checks stop at the first failure; "13/25" fails on the month, and "04/"
                    // fails because its empty year is not a number.
                    expiry.size != 2 || expMonth == null || expMonth !in 1..12 || expYear == null ->
                        showSnackbar("Please enter expiry date as MM/YY")
                    cvc.isEmpty() -> showSnackbar("Please enter CVC")
                    else -> {
                        // Only the year's last two digits are kept and placed in the 2000s: 25 %
                        // 100 and 2025 % 100 are both 25, and both give 2025.
                        val card = Card(number, expMonth, 2000 + expYear % 100, cvc)
                        // The brand comes from the typed number, and a number mapping to INVALID
                        // is refused before any network call.
                        if (AppUtils.parseCardType(card.brand) == CardType.INVALID) {
                            showSnackbar("Invalid card number")
                        } else {
                            createToken(card)
                        }
                    }
                }
            }
        }
    }

    private fun createToken(card: Card) {
        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }
        // The dialog stays up through the server call, since onSuccess does not close it.
        showProgress(this, "")
        Stripe(this, getString(R.string.stripe_publishable_key)).createToken(card, object : TokenCallback {
            override fun onSuccess(token: Token) {
                if (isFinishing) return
                addCard(token.id)
            }

            override fun onError(e: Exception) {
                dismissProgressDialog()
                // The dialog is closed before the finishing check, so it is closed even when the
                // activity is going away.
                if (isFinishing) return
                showSnackbar(e.message)
            }
        })
    }

    private fun addCard(cardToken: String) {
        val api = ApiClient().createService(CardApi::class.java)
        val auth = prefs.getString("auth_key", "") as String
        // Kotlin evaluates arguments left to right, so token hashes the nonce and timestamp read
        // just before it in this same call.
        api.addCard(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth, cardToken)
            .enqueue(object : Callback<CardResponse> {
                override fun onFailure(call: Call<CardResponse>?, t: Throwable?) {
                    Log.e("Error", "onFailure" + t?.message)
                    dismissProgressDialog()
                    if (isFinishing) return
                    showSnackbar("Something went wrong!!!")
                }

                override fun onResponse(call: Call<CardResponse>?, response: Response<CardResponse>?) {
                    if (isFinishing) return
                    dismissProgressDialog()

                    if (response!!.isSuccessful) {
                        val bean: CardResponse? = response.body()
                        // A null body makes this false and reaches handleError with two nulls,
                        // which shows the server-issue message.
                        if (bean?.responseCode == 200) {
                            setResult(Activity.RESULT_OK, Intent().putExtra("data", bean.responseData))
                            finish()
                        } else
                            handleError(bean?.responseCode, bean?.responseMessage)
                    }
                }
            })
    }
}
