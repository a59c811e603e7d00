/*
 * Hosts a REST-API web app inside a WebView fragment. It sets up a processor that turns off
 * caching, a view client that records the user key after page loads for SSO apps, and a chrome
 * client. The chrome client replaces window.open, opens new windows started by a user gesture at
 * most once per 350 ms, drives the progress bar, and passes file chooser and camera requests back
 * to the fragment. Camera access runs in a fixed order: the pending PermissionRequest is stored,
 * the CAMERA system permission is checked or requested, and a per-domain approval is then read
 * from AppConfig or asked through dialog 184. Granting or denying the request finally clears it.
 */
package sab.gt.activity.melneno.restapiwebapp.am

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicBoolean

import app.compat.AndroidResources
import app.root.UiHelper
import app.activity.base.BaseActivity
import app.activity.base.ViewState
import app.activity.webdriver.WebDrivenFragmentActivity
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.configmenu.PageConfigContext
import shared.app.BaseClient
import app.shared.persistent.AppConfig
import app.shared.util.BaseUIUtil
import app.shared.util.PermissionsManager
import app.shared.util.RequestCodes
import app.shared.web.WebAppParams
import app.shared.web.WebChromeClientWithInjections
import app.shared.web.WebPageHost
import sso.AssoAuthenticator
import ssoserver.SsoActionBrowserType
import text.Logger
import utils.PrivacyModeSnackbar
import webdriver.WebAppType

open class Gen2WebViewFragment : RestWebAppFragment<Gen2WebViewSubscription>() {

    /**
     * Holds the one WebView camera request in progress across onPermissionRequest, the system
     * permission result and the domain dialog. Accepting or denying clears it, and a new request
     * overwrites one that has not finished.
     */
    private var permissionRequest: PermissionRequest? = null
    /**
     * Feature key that createWebDrivenWebAppProcessor passes to the processor with the value true.
     */
    private val SUPPORTS_MESSAGE_RELAY: String = "supportsOpenerMessageRelay"

    /**
     * File chooser callback kept from onShowFileChooser until the FILE_CHOOSER activity result
     * delivers the picked URIs. It is set to null after that result is handled.
     */
    private var pathCallback: ValueCallback<Array<Uri>>? = null

    override fun loggerName(): String {
        return "Gen2WebViewFragment"
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_horizontal_progress
    }

    override fun createWebDrivenWebAppProcessor(): WebAppProcessor {
        // Each call builds a new processor with the message relay feature switched on.
        return Gen2WebappProcessor(mapOf(Pair(SUPPORTS_MESSAGE_RELAY, true)))
    }

    override fun allowToOpenNewWindow() = true

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_JSI
    }

    fun resetEmailVerificationMode() = subscription().isActive

    /**
     * Null until a subscription exists. The menu action and the page-finished hook read the SSO
     * action from here.
     */
    fun webAppInitData(): WebAppParams? {
        return subscription?.rawParams
    }

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?): Gen2WebViewSubscription =
        Gen2WebViewSubscription(key, webAppParams)

    override fun closeOnNavMenuClick() = true

    // Goes back past all consecutive history entries that share the current page's URL
    override fun historyGoBackImpl(webView: WebView): Boolean {
        if (webView.canGoBack()) {
            val backHistory = webView.copyBackForwardList()
            // Starts at 1 so that the current entry counts itself.
            var sameUrlItemCount = 1

            // Walks backward from the entry just before the current one and stops at the first
            // entry whose originalUrl differs.
            for (itemIndex in backHistory.currentIndex - 1 downTo 0) {
                if (backHistory.getItemAtIndex(itemIndex).originalUrl == backHistory.currentItem?.originalUrl) {
                    sameUrlItemCount++
                } else {
                    break
                }
            }

            // Goes back only when an older, different entry remains. With history [A, B, B] and
            // current index 2, the count is 2 and 2+1 > 2, so goBack runs twice and lands on A.
            // With [B, B] the count is 2 and 1+1 is not greater, so false is returned.
            return if (backHistory.currentIndex + 1 > sameUrlItemCount) {
                for (i in 0 until sameUrlItemCount) {
                    webView.goBack()
                }
                return true
            } else {
                false
            }
        }

        return false
    }

    // this also prevent recreating the instance after "Change device orientation"
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Set after super so the fragment instance survives configuration changes, keeping
        // permissionRequest and pathCallback with it.
        retainInstance = true
    }

    // Adds "Open in Browser" when the web app params allow navigating in an external browser.
    override fun configItemsList(): List<PageConfigContext> {
        // The list from the base class is changed in place, and the new item is appended after its
        // entries.
        val allItems: MutableList<PageConfigContext> =
            super.configItemsList() as MutableList<PageConfigContext>
        val params = subscription?.rawParams
        if (params != null) {
            if (params.isAllowNavigateInExtBrowser) {
                allItems.add(
                    PageConfigContext(
                        AndroidResources.getString(R.string.OPEN_IN_BROWSER),
                        PageConfigContext.PageConfigType.ACTION,
                        {
                            // The SSO action is read again when the item is tapped, not when the
                            // menu is built.
                            val ssoAction = webAppInitData()?.ssoAction
                            if (ssoAction != null) {
                                // With an SSO action, a copy set to the external browser type is
                                // opened and the activity finishes. When no activity is available,
                                // nothing happens.
                                activityIfSafe?.let { theActivity ->
                                    AssoAuthenticator.openSsoBrowser(
                                        theActivity,
                                        ssoAction.copy().setBrowserType(SsoActionBrowserType.EXTERNAL)
                                    )

                                    (theActivity as BaseActivity<*>).moveVideoTaskToFrontIfNeeded()

                                    theActivity.finish()
                                }
                            } else {
                                // Without an SSO action, the base URL from the params captured
                                // when the menu was built is passed to loginWithFlag with false.
                                BaseClient.getInstance().loginWithFlag(params.getBaseUrl(), false)
                            }
                        },
                        null,
                        "OpenInBrowser"
                    )
                )
            }
        }

        return allItems
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Once the view exists, a privacy-mode snackbar is attached to the web app container.
        PrivacyModeSnackbar
            .createForScreen(AndroidResources.getString(R.string.CLIENT_PORTAL))
            .showForFragment(this, view.findViewById(R.id.web_app_container))
    }

    override fun onCreateDialog(dialogId: Int, args: Bundle?, activity: Activity): Dialog? {
        // 184: dialog asking whether the requesting domain may use the camera
        if (dialogId == 184) {
            // The dialog is built only while a camera request is pending.
            val request = permissionRequest
            if (request != null) {
                return BaseUIUtil.newAlertDialogBuilder(activity)
                    .setMessage(
                        AndroidResources.getFormattedString(
                            R.string.DOMAIN_CAMERA_ACCESS_REQUEST_MESSAGE,
                            request.origin.toString()
                        )
                    )
                    .setPositiveButton(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_ALLOW) { _: DialogInterface?, _: Int ->
                        val permReq = permissionRequest
                        // The field is read again at click time, since a cancel callback may have
                        // cleared it in the meantime.
                        if (permReq != null) {
                            logger().log(
                                "WebView permissions: user allowed camera access for domain " + permReq.origin + ". Accept WebView video capture request.",
                                true
                            )
                            // The origin is stored before granting, so later requests from the
                            // same origin pass hasDomainPermission and skip this dialog.
                            AppConfig.instance
                                .addDomainCameraPermission(permReq.origin.toString())
                            acceptPermissionsRequest(permReq, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        }
                    }
                    .setNegativeButton(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_REJECT) { _: DialogInterface?, _: Int ->
                        logger().log(
                            "WebView permissions: user rejected camera access for domain " + permissionRequest?.origin.toString(),
                            true
                        )
                        // Rejecting stores nothing for the domain, so the next request from it
                        // shows the dialog again.
                        denyPermissionsRequest(permissionRequest)
                    }
                    .setOnCancelListener(DialogInterface.OnCancelListener { dialog: DialogInterface? ->
                        logger().log(
                            "WebView permissions: dialog cancelled. Rejecting camera access for domain " + permissionRequest?.origin.toString(),
                            true
                        )
                        // Cancelling the dialog is treated the same as rejecting it.
                        denyPermissionsRequest(permissionRequest)
                    })
                    .create()
            } else {
                logger().warning("WebView permissions: Cannot create SharedDialogId.ALLOW_CAMERA_ACCESS_FOR_DOMAIN_DIALOG because PermissionRequest is not in the scope.")
                return null
            }
        } else {
            return super.onCreateDialog(dialogId, args, activity)
        }
    }

    /**
     * Chrome client that routes window.open through the app, opens new windows requested
     * by user gestures, handles camera permission requests and the file chooser.
     */
    inner class Gen2WebChromeClient(processor: WebPageHost, logger: Logger) :
        WebChromeClientWithInjections(
            processor,
            logger
        ) {

        /**
         * Set while a new-window request is being opened. It is cleared 350 ms after the URL is
         * opened, and onCreateWindow calls in between return false.
         */
        val createWindowPending = AtomicBoolean()
        var processor : WebPageHost = processor

        override fun getClientName(): String {
            return "Gen2WebChromeClient"
        }

        override fun getInjections(): List<String> {
            // Only the String entries of the base injections are kept, and the window.open
            // override is appended after them.
            val injections = ArrayList<String>(super.getInjections().filterIsInstance<String>())

            // Replaces window.open so that the absolute URL is passed to $app.handleURLOpen.
            injections.add(
                "window.open = function(url) {" +
                        "var absoluteURL = new URL(url, window.location.origin).href;" +
                        "\$app.handleURLOpen(absoluteURL);" +
                        "}"
            )
            return injections
        }

        override fun onCloseWindow(webView: WebView) {
            // Closes the hosting web app activity.
            activity()?.let {
                // Only a WebDrivenFragmentActivity is finished; any other activity ignores the
                // close.
                if (it is WebDrivenFragmentActivity<*>) {
                    it.finishWebAppActivity()
                }
            }
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            val theActivity = getActivity()
            // An activity that is not a Context counts as missing and makes the request return
            // false.
            val context = if (theActivity is Context) theActivity else null

            // Only one new window request is handled until the pending flag is reset.
            return if (isUserGesture && context != null && resultMsg != null && !createWindowPending.getAndSet(true)) {
                // getAndSet(true) both tests and claims the flag, so a call arriving while a
                // request is pending sees true and is refused. For link hits, extra carries the
                // URL.
                val result = view.hitTestResult
                if (result.extra != null) {
                    openUrl(result.extra)
                    // Reset the flag shortly after so the next request can be handled.
                    val callerRef = this
                    Handler(Looper.getMainLooper()).postDelayed({
                        callerRef.createWindowPending.set(false)
                    }, 350)
                } else {
                    // The hit test gives no URL, so the link of the focused element is read instead.
                    val callerRef = this
                    val fragmentRef = this@Gen2WebViewFragment
                    // evaluateJavascript returns the result as a JSON value, so a string comes
                    // back wrapped in double quotes.
                    view.evaluateJavascript("(function() { return document.activeElement.href; })();") { url: String ->
                        var theURL = url
                        // Strips the surrounding quotes: the result "abc" becomes abc, and a value
                        // without quotes on both ends is used as it is.
                        if (theURL.startsWith("\"") && theURL.endsWith("\"")) {
                            theURL = theURL.substring(1, theURL.length - 1)
                        }
                        callerRef.getLogger()
                            .warning(".onCreateWindow failover used to get the URL: $theURL")
                        // The URL read from the page is opened on the UI thread.
                        fragmentRef.runOnUiThread {
                            fragmentRef.openUrl(theURL)
                            Handler(Looper.getMainLooper()).postDelayed({
                                callerRef.createWindowPending.set(false)
                            }, 350)
                        }
                    }
                }
                // True is returned to the WebView, while resultMsg itself is not used; the URL
                // goes to openUrl instead.
                true
            } else {
                // False when the gesture, context or message is missing, or when another request
                // is still pending.
                false
            }
        }

        fun openFileChooser() {
            // Any openable file type may be picked. The result comes back to
            // onActivityResultGuarded under RequestCodes.FILE_CHOOSER.
            val requestFileIntent = Intent(Intent.ACTION_GET_CONTENT)
            requestFileIntent.addCategory(Intent.CATEGORY_OPENABLE)
            requestFileIntent.type = "*/*"
            // With no activity, no chooser is started.
            getActivity()?.startActivityForResult(
                Intent.createChooser(
                    requestFileIntent, null
                ), RequestCodes.FILE_CHOOSER
            )
        }

        override fun onProgressChanged(webView: WebView, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
            val progressBar = loadingProgressBar()
            if (progressBar != null) {
                // The bar shows while loading and hides at completion: visible at 60, gone at 100.
                UiHelper.setVisibleOrGone(progressBar, newProgress < 100)
                progressBar.progress = newProgress
            }
        }

        override fun onPermissionRequest(request: PermissionRequest?) {

            logger.log(
                "WebView permissions: web-view requests user permissions: " + request?.resources?.contentToString(),
                true
            )

            if (request != null) {
                // Only requests that include video capture go through the camera flow; any other
                // set of resources is denied at once. A null request is only logged.
                if (request.resources != null && request.resources.contains(
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    )
                ) {
                    processSystemCameraPermission(request)
                } else {
                    logger.warning(
                        "WebView permissions: Not a video capture request. Rejection permission request: " + request.resources.contentToString()
                    )
                    denyPermissionsRequest(request)
                }
            }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            // Denies the request and clears the stored one, so a later dialog click finds no
            // request to grant.
            denyPermissionsRequest(request)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // An earlier, unconsumed callback is replaced here. Returning true tells the WebView
            // that the chooser is handled and the callback will be called.
            pathCallback = filePathCallback
            openFileChooser()
            return true
        }
    }

    open inner class Gen2WebappProcessor(supportedFeatures: Map<String, Boolean>?) : WebAppProcessor(this@Gen2WebViewFragment, supportedFeatures, null) {
        constructor() : this(null)

        override fun getProcessorName(): String {
            return "Gen2WebappProcessor"
        }

        override fun configureSettings(webView: WebView) {
            super.configureSettings(webView)
            // Caching is turned off after the base settings, so this overrides any cache mode they
            // set.
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        override fun createWebViewClient(): WebViewClient {
            val client = this@Gen2WebViewFragment
            return object : WebAppProcessor.WebAppViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)

                    // Pages of web apps opened through an SSO action are remembered.
                    val ssoAction = client.webAppInitData()?.ssoAction
                    // The finished URL, which may be null, is passed to setUserKey only for web
                    // apps that have an SSO action.
                    if (ssoAction != null) {
                        BaseClient.getInstance().setUserKey(url)
                    }
                }
            }
        }

        override fun createChromeClient(): WebChromeClient {
            // The client is stored in the processor's chromeClient field and returned cast back,
            // so each call replaces the stored client.
            chromeClient = this@Gen2WebViewFragment.Gen2WebChromeClient(
                this, logger()
            )
            return chromeClient as Gen2WebChromeClient
        }
    }

    private fun processCameraPermissionRequestResult(permissions : Array<String>, grantResults: IntArray) {
        val request = permissionRequest
        if (request == null) {
            logger().err("WebView permissions: No WebView permission request in the scope!")
        } else {
            logger().log(
                "WebView permissions: WebView permission request in the scope: " + request.resources?.contentToString() + ", domain: " + request.origin,
                true
            )
            val requestedResources = request.resources
            // Only the CAMERA entry decides the outcome. Its index in permissions selects the
            // matching entry in grantResults.
            if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                for (i in permissions.indices) {
                    val permission = permissions[i]

                    if (Manifest.permission.CAMERA == permission) {
                        val result = grantResults[i]
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            // With the system permission granted, the flow moves on to the
                            // per-domain check, which may show dialog 184.
                            processDomainCameraPermission()
                        } else {
                            logger().warning("WebView permissions: Camera system permission denied. Reject WebView video capture request from domain: " + request.origin + ". Reset all domain permissions.")

                            // Every domain has to be allowed again once the camera permission is granted.
                            AppConfig.instance.clearDomainCameraPermissions()
                            denyPermissionsRequest(request)
                        }
                        // Returns after the first CAMERA entry, so the not-found path below is
                        // skipped.
                        return
                    }
                }
                // Reached when the results hold no CAMERA entry, for example when the arrays are
                // empty; the request is then denied.
                logger().err("WebView permissions: android.permission.CAMERA permission result was not found.")
                denyPermissionsRequest(request)
            } else {
                logger().err("WebView permissions: WebView permission request is not android.webkit.resource.VIDEO_CAPTURE!")
            }
        }
    }

    private fun acceptPermissionsRequest(request: PermissionRequest, webViewPermission: String) {
        // Clearing the field first makes the stored request single-use. Only the given resource is
        // granted, not every resource the request listed.
        permissionRequest = null
        request.grant(arrayOf(webViewPermission))
    }

    private fun denyPermissionsRequest(request: PermissionRequest?) {
        // Accepts null because callers pass the field, which may already be cleared. The field is
        // cleared either way.
        permissionRequest = null
        request?.deny()
    }

    private fun hasDomainPermission(request: PermissionRequest) : Boolean {
        // Matches on the string form of the origin, the same key the dialog stores on allow.
        return AppConfig.instance.containsDomainCameraPermission(request.origin.toString())
    }


    private fun processDomainCameraPermission() {
        val request = permissionRequest
        if (request == null) {
            logger().err("WebView permissions: Cannot process domain camera permission. Request is not in scope.")
        }

        if (hasDomainPermission(request!!)) {
            logger().log("WebView permissions: Domain " + request.origin + " already has permission to use camera. Accept WebView video capture request.")
            acceptPermissionsRequest(request, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        } else {
            // Without a stored approval, the activity shows dialog 184, which onCreateDialog
            // builds from permissionRequest.
            activity?.showDialog(184)
        }
    }

    private fun processSystemCameraPermission(request: PermissionRequest) {
        // Stored first, because the dialog, the system permission result and the cancel callbacks
        // all read the request from this field.
        permissionRequest = request

        val activity = this.activity
        // A null activity is treated like a missing permission and takes the request path.
        if (!(activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            // The app has no camera permission yet, so stored domain permissions are reset.
            AppConfig.instance.clearDomainCameraPermissions()
            // The result comes back to onRequestPermissionsResult under this same request code.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PermissionsManager.readStorageCode)
            // The WebView request is completed in onRequestPermissionsResult
        } else {
            logger().log("WebView permissions: App already has camera system permission. Checking permission for domain " + request.origin, true)
            processDomainCameraPermission()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        logger().log(
                "WebView permissions: System permission request result received. Permissions: " + permissions.contentToString() + ", results: " + grantResults.contentToString(),
                true
            )

        // Only this code is handled here; any other code goes to the base class.
        if (requestCode == PermissionsManager.readStorageCode) {
            processCameraPermissionRequestResult(permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResultGuarded(requestCode, resultCode, intent)
        if (requestCode == RequestCodes.FILE_CHOOSER) {
            pathCallback?.let {
                // parseResult turns the activity result into URIs, or null when nothing was
                // picked. The callback receives the value once and is then cleared.
                val result: Array<Uri>? =
                    WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                it.onReceiveValue(result)
            }
            pathCallback = null
            return
        }
    }

    override fun backPressActionForLoadedWebApp(): ViewState {
        // A back press on a loaded web app asks for HISTORY_BACK handling.
        return ViewState.HISTORY_BACK
    }
}
