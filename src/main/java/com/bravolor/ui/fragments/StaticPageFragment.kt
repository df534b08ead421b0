/*
 * Shows a single page in a WebView: either HTML fetched from the static-pages endpoint by its page
 * type, or a URL loaded directly. Arguments read in onCreate pick the source. onViewCreated binds
 * the views, configures the WebView and starts loading through loadContent, which swipe-to-refresh
 * calls again. Each load method shows the progress bar and PageWebViewClient.onPageFinished hides
 * it. The fragment also listens for scroll changes so that pull-to-refresh works only at the top
 * of the page, and PageWebViewClient sends tapped links out of the WebView.
 */
package com.bravolor.ui.fragments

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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.bravolor.ui.base.BaseFragment
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.StaticPageApi
import com.network.model.PageResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.lang.ref.WeakReference

class StaticPageFragment : BaseFragment(), ViewTreeObserver.OnScrollChangedListener {

    private var title: String? = ""
    /**
     * pageType takes precedence over pageUrl in loadContent; both fall back to empty when the
     * argument is missing.
     */
    private var pageUrl : String?= ""
    private var pageType : String?= ""

    private lateinit var wv_details: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_static_page, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before onViewCreated, so loadContent already sees these values; with no
        // arguments all three stay empty.
        arguments?.let { args ->
            title = args.getString("title", "")
            pageType = args.getString("page_type", "")
            pageUrl = args.getString("page_url", "")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
       wv_details = view.findViewById(R.id.wvDetails)
        progressBar = view.findViewById(R.id.progressBar)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)

        // initWebView must run before loadContent so that the client that hides the progress bar
        // and the scroll listener are in place before the first page starts loading.
        initWebView()
        loadContent()
    }

    override fun onDestroyView() {
        // Unregisters the listener added in initWebView, so onScrollChanged stops being called
        // once the view is torn down.
        wv_details.viewTreeObserver.removeOnScrollChangedListener(this)
        super.onDestroyView()
    }

    //Stop refresh when scroll is not in top.
    override fun onScrollChanged() {
        // The view check skips the update while the fragment has no view. For example, at scrollY
        // 0 refresh is enabled; after scrolling to 240 it is disabled until the page is back at
        // the top.
        if (view != null) swipeRefreshLayout.isEnabled = wv_details.scrollY == 0
    }

    private fun loadContent() {
        // Page type wins: with both page_type and page_url given, only the network fetch runs;
        // with both empty, nothing loads and the WebView stays blank.
        when {
            !pageType.isNullOrEmpty() -> fetchPageFromNetwork()
            !pageUrl.isNullOrEmpty() -> loadPageUrl(pageUrl!!)
        }
    }

    private fun loadHtmlData(html: String) {
        // PageWebViewClient.onPageFinished hides this again once the WebView finishes the page.
        progressBar.visibility = View.VISIBLE
        wv_details.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun loadPageUrl(url: String) {
        progressBar.visibility = View.VISIBLE
        wv_details.loadUrl(url)
    }

    private fun initWebView() {
        wv_details.settings.defaultTextEncodingName = "utf-8"
        swipeRefreshLayout.setOnRefreshListener {
            // loadContent runs while isRefreshing is still true, so fetchPageFromNetwork skips its
            // progress dialog; the spinner is then cleared straight away instead of waiting for
            // the response.
            loadContent()
            swipeRefreshLayout.isRefreshing = false
        }

        // The cast requires the fragment to be attached to an Activity at this point; the client
        // keeps that activity only through a weak reference.
        wv_details.webViewClient = PageWebViewClient(context as Activity)
        wv_details.settings.javaScriptEnabled = true
        // The version check limits setLayerType to API 11 (HONEYCOMB) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wv_details.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        wv_details.setBackgroundColor(Color.TRANSPARENT)
        // Paired with the removal in onDestroyView; these events reach the fragment's
        // onScrollChanged.
        wv_details.viewTreeObserver.addOnScrollChangedListener(this)
    }

    /**
     * Being an inner class, it reaches the fragment's progressBar, startActivity and showSnackbar.
     * The activity is held through a WeakReference, so this client alone does not keep it
     * reachable.
     */
    inner class PageWebViewClient(activity: Activity) : WebViewClient() {
        private val activityRef = WeakReference(activity)

        // mailto links open an e-mail composer, all other links open outside the app.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // If the activity has already been collected, the mailto branch does nothing and the
            // method still returns true at the end, so the link is neither opened nor loaded.
            if (url.startsWith("mailto:")) {
                val activity = activityRef.get()
                if (activity != null) {
                    // MailTo.parse splits the link into recipient, subject, body and cc; for
                    // example, a query of subject=Hi gives subject Hi, with body and cc null when
                    // they are absent.
                    val mt = MailTo.parse(url)
                    try {
                        activity.startActivity(
                            buildEmailIntent(
                                activity,
                                mt.to,
                                mt.subject,
                                mt.body,
                                mt.cc
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        showSnackbar("No app can open this link.")
                    }
                    // Reloads the current page after the composer starts or the error shows;
                    // returning true stops the WebView from loading the mailto URL itself.
                    view.reload()
                    return true
                }
            } else {
                // Every non-mailto URL, including ordinary http links inside the page, becomes an
                // ACTION_VIEW intent sent through the fragment's startActivity.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    showSnackbar("No app can open this link.")
                }
            }
            // Returning true for every URL means the WebView itself never follows a tapped link.
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Hides the bar shown by loadHtmlData or loadPageUrl.
            progressBar.visibility = View.GONE
        }

        private fun buildEmailIntent(
            context: Context, to: String, subject: String?, body: String?, cc: String?
        ): Intent {
            val intent = Intent(Intent.ACTION_SEND)
            // EXTRA_EMAIL and EXTRA_CC take String arrays, so the single recipients are wrapped.
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            intent.putExtra(Intent.EXTRA_TEXT, body)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            // When the link has no cc, EXTRA_CC is put as null.
            intent.putExtra(Intent.EXTRA_CC, cc?.let { arrayOf(it) })
            // message/rfc822 is the MIME type for e-mail messages.
            intent.type = "message/rfc822"
            return intent
        }
    }

    private fun fetchPageFromNetwork() {
        // Returns early when there is no connection, leaving the current page as it was.
        if (!AppUtils.isInternetConnected(context!!, true)) return
        // During a pull-to-refresh the swipe spinner already shows progress, so the dialog appears
        // only for other loads such as the first one.
        if (!swipeRefreshLayout.isRefreshing) {
            showProgress(context!!, "")
        }

        val mAPIInterface =
            ApiClient().createService(StaticPageApi::class.java)

        // The page type becomes the vPageSlug path segment, and the nonce, timestamp and token
        // headers come from ApiConfig.
        val mCall = mAPIInterface.getStaticPage(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            pageType!!
        )

        mCall.enqueue(object : Callback<PageResponse> {
            override fun onResponse(call: Call<PageResponse>?, response: Response<PageResponse>?) {
                val activity = context as? Activity
                // Returns before touching any views when the fragment is detached or its activity
                // is finishing.
                if (activity == null || activity.isFinishing) return
                dismissProgressDialog()
                swipeRefreshLayout.isRefreshing = false
                if (response!!.isSuccessful) {
                    val pageResponse = response.body()
                    // Both HTTP success and a body responseCode of 200 are needed. For example,
                    // HTTP 200 with responseCode 401 goes to handleError with that code and
                    // message. A null responseData loads nothing.
                    if (pageResponse != null && pageResponse.responseCode != null && pageResponse.responseCode == 200) {
                        pageResponse.responseData?.let {
                            loadHtmlData(it.txContent)
                        }
                    } else {
                        handleError(pageResponse?.responseCode, pageResponse?.responseMessage)
                    }
                } else handleError(null, null)
            }
            override fun onFailure(call: Call<PageResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure${t?.message}")
                // The dialog is dismissed before the detached check; only the snackbar depends on
                // the activity still running.
                dismissProgressDialog()
                val activity = context as? Activity
                if (activity == null || activity.isFinishing) return
                showSnackbar("Something went wrong!!!")
            }
        })
    }
}
