/*
 * Shows one page in a WebView: either HTML fetched from the server for the "page_type" extra, or a
 * URL from the "page_url" extra, with the toolbar titled from "title". onCreate reads the extras,
 * setupWebView wires the client, the refresh listener and the scroll listener, and loadContent
 * then picks the source; pull-to-refresh calls loadContent again. For fetched pages,
 * fetchPageContent shows a progress dialog unless the refresh spinner is already showing, and its
 * callback clears both before rendering or reporting. The inner WebViewClient hides the page
 * progress bar when loading ends and keeps taps on links from navigating inside the WebView.
 */
package com.bravolor.ui.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.StaticPageApi
import com.network.model.PageResponse
import kotlinx.android.synthetic.main.activity_static_page.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.ref.WeakReference

class StaticPageActivity : BaseActivity(), ViewTreeObserver.OnScrollChangedListener {

    private var pageTitle: String? = null // Page title to be shown in toolbar
    private var pageUrl: String? = null   // Page URL if provided
    private var pageType: String? = null  // Page type to fetch from API

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_static_page)
        val extras = intent.extras
        if (extras != null) {
            pageTitle = extras.getString("title", "")
            pageType = extras.getString("page_type", "")
            pageUrl = extras.getString("page_url", "")
        }
        setupWebView()
        loadContent()
    }

    private fun setupWebView() {
        setUpToolbar(pageTitle)
        wvDetails.settings.defaultTextEncodingName = "utf-8"
        wvDetails.webViewClient = StaticPageWebViewClient(this)
        wvDetails.settings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wvDetails.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
        }
        wvDetails.setBackgroundColor(Color.TRANSPARENT)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadContent()
            }
        })
        wvDetails.viewTreeObserver.addOnScrollChangedListener(this)
    }

    private fun loadContent() {
        // pageType takes precedence: with both extras non-empty, only the API page loads and
        // pageUrl is ignored; with neither, nothing loads and the WebView stays empty.
        if (!pageType.isNullOrEmpty()) {
            fetchPageContent()
        } else if (!pageUrl.isNullOrEmpty()) {
            displayUrl(pageUrl!!)
        }
    }

    private fun fetchPageContent() {
        // With no connection the refresh spinner is stopped here, because no callback will run to
        // clear it.
        if (!AppUtils.isInternetConnected(this, true)) {
            swipeRefreshLayout.isRefreshing = false
            return
        }
        // A pull-to-refresh already shows its own spinner, so the dialog appears only for a load
        // that did not start from a swipe.
        if (!swipeRefreshLayout.isRefreshing) {
            showProgress(this, "")
        }
        val staticPageApi = ApiClient().createService(StaticPageApi::class.java)
        val call = staticPageApi.getStaticPage(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            pageType!!
        )
        call.enqueue(object : Callback<PageResponse> {
            override fun onFailure(call: Call<PageResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                // The dialog is dismissed first; the views are then touched only while the
                // activity is still active.
                if (isFinishing) return
                swipeRefreshLayout.isRefreshing = false
                showSnackbar("Something went wrong!!!")
            }
            override fun onResponse(call: Call<PageResponse>?, response: Response<PageResponse>?) {
                if (isFinishing) return
                dismissProgressDialog()
                swipeRefreshLayout.isRefreshing = false
                if (response!!.isSuccessful) {
                    val pageResponse = response.body()
                    // Success needs both an HTTP success and responseCode 200 in the body.
                    if (pageResponse != null && pageResponse.responseCode == 200) {
                        val data = pageResponse.responseData
                        // A 200 body without responseData leaves the current content unchanged and
                        // still skips handleError.
                        if (data != null) {
                            displayHtml(data.txContent)
                        }
                        return
                    }
                    handleError(pageResponse?.responseCode, pageResponse?.responseMessage)
                } else {
                    // A non-2xx HTTP status reaches handleError with no code and no message.
                    handleError(null, null)
                }
            }
        })
    }

    private fun displayHtml(content: String) {
        // This bar is hidden again by StaticPageWebViewClient.onPageFinished.
        progressBar.visibility = View.VISIBLE
        // With a null base URL, relative links in the HTML have no page to resolve against.
        wvDetails.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
    }

    private fun displayUrl(url: String) {
        progressBar.visibility = View.VISIBLE
        wvDetails.loadUrl(url)
    }

    /**
     * Called for scrolls anywhere in the WebView's view tree. For example, scrollY 240 disables
     * the refresh gesture so that scrolling back up inside the page does not reload it, and
     * scrollY 0 enables it again.
     */
    override fun onScrollChanged() {
        if (wvDetails != null) {
            // Enable swipe refresh only when at top of content
            swipeRefreshLayout.setEnabled(wvDetails.scrollY == 0)
        }
    }

    /**
     * Holds the activity only weakly for the mail path; the browser path and the snackbars reach
     * the outer activity through inner-class access.
     */
    inner class StaticPageWebViewClient(activity: Activity) : WebViewClient() {
        private val activityRef = WeakReference(activity)

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
        }

        /**
         * Returning true on every path keeps the WebView from loading the link itself. A mailto
         * link opens a mail composer and then reloads the current page; if the weak reference has
         * been cleared, the link is dropped. Any other URL goes to an ACTION_VIEW intent.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("mailto:")) {
                val activity = activityRef.get()
                if (activity != null) {
                    val mailIntent = createEmailIntent(
                        activity,
                        MailTo.parse(url).to,
                        MailTo.parse(url).subject,
                        MailTo.parse(url).body,
                        MailTo.parse(url).cc
                    )
                    try {
                        activity.startActivity(mailIntent)
                    } catch (e: ActivityNotFoundException) {
                        showSnackbar("No app can open this link.")
                    }
                    view.reload()
                    return true
                }
            } else {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
                try {
                    startActivity(browserIntent)
                } catch (e: ActivityNotFoundException) {
                    showSnackbar("No app can open this link.")
                }
            }
            return true
        }

        private fun createEmailIntent(
            context: Context,
            emailTo: String?,
            emailSubject: String?,
            emailText: String?,
            emailCc: String?
        ): Intent {
            val intent = Intent(Intent.ACTION_SEND)
            // EXTRA_EMAIL and EXTRA_CC take string arrays, so each single address is wrapped; a
            // null cc stores a null extra.
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailTo))
            intent.putExtra(Intent.EXTRA_TEXT, emailText)
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
            intent.putExtra(Intent.EXTRA_CC, emailCc?.let { arrayOf(it) })
            // message/rfc822 narrows the chooser to apps that handle email messages.
            intent.type = "message/rfc822"
            return intent
        }
    }
}
