/*
 * Shows the user's saved payment cards in a list and lets them add, delete or mark one as primary.
 * When it is opened with "from_screen" set to "select_card", it also lets the user pick a card and
 * returns it to the caller. Every server call shows a progress dialog and enqueues a Retrofit
 * request. On a response code of 200, the callback edits the shared `items` list in place and then
 * notifies the adapter. updateEmptyState then toggles the empty-state view and, in select mode,
 * the Next button.
 */
package com.bravolor.ui.activities.stripe

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.ui.adapter.UserCardAdapter
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.CardApi
import com.network.model.CardListResponse
import com.network.model.CardResponse
import com.network.model.ContactResponse
import com.network.model.UserCardResponseData
import kotlinx.android.synthetic.main.activity_card_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardListActivity : BaseActivity(), View.OnClickListener, ItemActionListener<UserCardResponseData> {

    /**
     * Created in initList and holds the same list instance as `items`, so changing `items` and
     * calling notifyDataSetChanged refreshes the rows.
     */
    lateinit var  adapter : UserCardAdapter
    /**
     * Lateinit, so every request callback and click handler depends on initList having run from
     * onCreate first.
     */
    lateinit var items : ArrayList<UserCardResponseData>
    /**
     * Only the exact value "select_card" turns on picking mode; any other value, or no extra,
     * leaves the plain management screen.
     */
    private var fromScreen: String = ""


    /**
     * Only taps on the delete icon are handled; taps on other views in a row are ignored.
     */
    override fun onItemClick(view: View, position: Int) {
        when(view.id){
            R.id.imgDelete -> {

                // This check runs before the default check, so the last remaining card can never
                // be deleted, whether or not it is primary.
                if (items.size == 1) {
                    showSnackbar(
                        "At least one card required to make booking"
                    )
                    return
                }

                // Any value other than 0 blocks deletion, including null, because null != 0 is
                // true.
                if (items[position].isDefault!=0) {
                    showSnackbar("You can not delete primary card")
                } else {
                    showDeleteDialog(position)
                }
            }

        }

    }

    /**
     * The row is treated as primary only when isDefault is exactly 1, so a null or 0 card opens
     * the dialog, while tapping the current primary card does nothing.
     */
    override fun onItemSelected(position: Int) {
        if (items[position].isDefault != 1) {
            showSetPrimaryDialog(position)
        }
    }
    /**
     * The position is captured when the dialog opens, and the card is read from `items` only when
     * OK is pressed.
     */
    private fun showSetPrimaryDialog(position: Int) {
        AlertDialog.Builder(this)
            .setTitle(R.string.title_default)
            .setMessage(R.string.msg_default)
            .setPositiveButton(android.R.string.ok,DialogInterface.OnClickListener { dialog, i ->

                requestSetPrimary(items[position])
            })
            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
            .create()
            .show()
    }
    /**
     * Passes the position on so the delete callback can remove that same index from `items`.
     */
    private fun showDeleteDialog(position: Int) {
        AlertDialog.Builder(this)
            .setTitle(R.string.title_delete)
            .setMessage(R.string.msg_delete)
            .setPositiveButton(android.R.string.ok,DialogInterface.OnClickListener { dialog, i ->

                requestDeleteCard(items[position],position)
            })
            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
            .create()
            .show()
    }

    private fun requestSetPrimary(data: UserCardResponseData) {

        // When there is no connection it returns before showing progress, so there is no dialog
        // left to dismiss.
        if (!AppUtils.isInternetConnected(this, true)) {

            return
        }
        showProgress(this, "")

        val api = ApiClient().createService(CardApi::class.java)
        // Throws if the card has no id, before any request is sent.
        val cardId = data.userCardId!!
        // Falls back to an empty auth key when none is stored.
        val auth = prefs.getString("auth_key", "") as String
        api.setDefaultCard(
            ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth,
            cardId
        )
            .enqueue(object : Callback<CardResponse> {
                override fun onFailure(call: Call<CardResponse>?, t:
                Throwable?) {
                    Log.e("Error", "onFailure" +
                            t?.message)
                    dismissProgressDialog()
                    if (isFinishing) return
                    showSnackbar("Something went wrong!!!")
                }

                override fun onResponse(call: Call<CardResponse>?, response:
                Response<CardResponse>?) {
                    // A response that arrives after the activity began finishing is dropped before
                    // anything is touched.
                    if (isFinishing) return
                    dismissProgressDialog()

                    // An unsuccessful HTTP status leaves the list unchanged and shows no message.
                    if (response!!.isSuccessful) {
                        val bean: CardResponse? = response.body()
                        // A null body, or any code other than 200, is passed to handleError.
                        if (bean?.responseCode == 200) {
                            // The server returns the card that is now the default, and
                            // applyPrimaryCard matches it by id.
                            applyPrimaryCard(bean.responseData)
                            showSnackbar(bean.responseMessage)

                        } else
                            handleError(bean?.responseCode, bean?.responseMessage)
                    }
                }
            })
    }
    private fun requestDeleteCard(data: UserCardResponseData, position: Int) {


        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }
        showProgress(this, "")

        val api = ApiClient().createService(CardApi::class.java)
        val cardId = data.userCardId!!
        val auth = prefs.getString("auth_key", "") as String
        api.deleteCard(
            ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token,
            auth, cardId
        )
            .enqueue(object : Callback<ContactResponse> {
                override fun onFailure(call: Call<ContactResponse>?, t:
                Throwable?) {
                    Log.e("Error", "onFailure" +
                            t?.message)
                    dismissProgressDialog()
                    if (isFinishing) return
                    showSnackbar("Something went wrong!!!")
                }

                override fun onResponse(call: Call<ContactResponse>?, response:
                Response<ContactResponse>?) {
                    if (isFinishing) return
                    dismissProgressDialog()

                    if (response!!.isSuccessful) {
                        val bean: ContactResponse? = response.body()
                        if (bean?.responseCode == 200) {
                            // Removes the item by the index captured when the dialog was opened,
                            // not by card id.
                            items.removeAt(position)
                            adapter.notifyDataSetChanged()
                            showSnackbar(bean.responseMessage)
                        } else
                            handleError(bean?.responseCode, bean?.responseMessage)
                    }
                    // Runs after both successful and failed deletes, so the empty view always
                    // matches the current list.
                    updateEmptyState()
                }
            })

    }

    // Marks the given card as the only default one
    private fun applyPrimaryCard(userCardResponseData: UserCardResponseData) {

        // For example, with card ids 5, 7 and 9 and a response id of 7, isDefault becomes 0, 1, 0,
        // so at most one card stays marked.
        for (item in items){
            item.isDefault = if(userCardResponseData.userCardId==item.userCardId) 1 else 0
        }
        adapter.notifyDataSetChanged()

    }

    private fun setupViews() {

        setUpToolbar(getString(R.string.lbl_payment_details))
        initList()

        fabAdd.setOnClickListener(this)

        // Only in select mode does Next get a click listener and the "select card" title.
        if (fromScreen == "select_card") {
            textTitle.text = getString(R.string.select_card)
            btnNext.setOnClickListener(this)
        } else {
            textTitle.text = getString(R.string.lbl_payment_details)
        }
    }

    private fun initList() {

        items = ArrayList()
        // The adapter receives the mode, which changes how rows behave, and this activity as its
        // click listener.
        adapter = UserCardAdapter(fromScreen,this,items)
        rvUserCard.layoutManager = LinearLayoutManager(this)
        rvUserCard.adapter = adapter

    }

    private fun loadCards() {

        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }
        showProgress(this, "")

        val api = ApiClient().createService(CardApi::class.java)
        val auth = prefs.getString("auth_key", "") as String

        api.getCards(
            ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth
        )
            .enqueue(object : Callback<CardListResponse> {
                override fun onFailure(call: Call<CardListResponse>?, t: Throwable?) {
                    Log.e("Error", "onFailure" +
                            t?.message)
                    dismissProgressDialog()
                    if (isFinishing) return
                    showSnackbar("Something went wrong!!!")
                    updateEmptyState()

                }

                override fun onResponse(call: Call<CardListResponse>?, response:
                Response<CardListResponse>?) {
                    if (isFinishing) return
                    dismissProgressDialog()

                    if (response!!.isSuccessful) {
                        val bean: CardListResponse? = response.body()
                        if (bean != null && bean.responseCode == 200) {
                            // Clearing and refilling the list keeps the instance shared with the
                            // adapter rather than replacing it.
                            items.clear()
                            items.addAll(bean.responseData)
                            // Also notifies the adapter, so the new rows are drawn here.
                            selectDefaultCard()
                        } else
                            handleError(bean?.responseCode, bean?.responseMessage)
                    }
                    updateEmptyState()
                }
            })

    }

    /**
     * Sets adapter.selectedPosition to the index of the first card whose isDefault is 1. For
     * example, with values [0, 0, 1, 1] it sets 2. If no card matches, selectedPosition keeps its
     * previous value.
     */
    private fun selectDefaultCard() {
        var position = 0
        for (data in items) {
            if (data.isDefault!=null && data.isDefault == 1) {
                adapter.selectedPosition = position
                break
            }
            position++
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Also called from network callbacks, so it reads `items` after the list has changed.
     */
    fun updateEmptyState() {
        if (items.size==0) {
            llNoCard.visibility = View.VISIBLE
            if (fromScreen == "select_card") {
                btnNext.visibility = View.GONE
            }
        } else {
            llNoCard.visibility = View.GONE
            if (fromScreen == "select_card") {
                btnNext.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Request code 4 matches the launch from fabAdd. The returned card is appended to the end of
     * the list and its default flag is left as received.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode ==
            4
        ) {
            if (null != data && data.hasExtra("data")) {
                val bean: UserCardResponseData? = data.getParcelableExtra("data")
                if (null != bean) {
                    items.add(bean)
                    adapter.notifyDataSetChanged()
                    updateEmptyState()
                }

            }
        }
    }

    override fun onClick(view: View?) {

        when (view!!.id) {

            R.id.fabAdd-> {
                val intent = Intent(this,AddCardActivity::class.java)
                startActivityForResult(intent,4)
            }

            R.id.btnNext -> {
                // Requires a non-empty list and a non-negative selection, then returns the
                // selected card under the "data" extra and closes.
                if (items.size != 0 && adapter.selectedPosition >= 0){

                    val resIntent = Intent()
                    resIntent.putExtra(
                        "data",
                        items[adapter.selectedPosition]
                    )
                    setResult(Activity.RESULT_OK, resIntent)
                    finish()
                } else {
                    showSnackbar(getString(R.string.lbl_no_Card))
                }
            }

        }

    }

    /**
     * The order matters here: the extras set fromScreen before setupViews builds the adapter, and
     * setupViews creates `items` and `adapter` before loadCards can call back into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_list)


        val extras = intent.extras
        if (extras != null) {
            fromScreen = extras.getString("from_screen", "")
        }

        setupViews()

        loadCards()


    }
}
