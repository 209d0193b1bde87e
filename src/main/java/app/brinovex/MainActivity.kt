/*
 * Drives the main screen, which checks three things before recognition can run: a reachable and
 * authorized Shizuku service, overlay permission and the user's consent to screen capture. Once
 * all are in place, the capture result goes to MediaProjectionService, started as a foreground
 * service. The start button runs a fixed chain: a Shizuku check, the disclosure dialog, the
 * overlay settings screen when needed, then the system capture prompt, with each launcher callback
 * either continuing or ending the chain. Status texts are recomputed from live queries in
 * onCreate, onResume and the Shizuku callbacks, and capture changes also arrive by local
 * broadcast. A BillingManager feeds product lists and purchase events into a support dialog whose
 * views are kept only while it is open.
 */
package app.brinovex

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.opencv.android.OpenCVLoader
import rikka.shizuku.Shizuku

class MainActivity : AppCompatActivity() {
    private lateinit var captureStatus: TextView
    private lateinit var captureDescription: TextView
    private lateinit var startCapture: Button
    private lateinit var shizukuStatus: TextView
    private lateinit var requestShizuku: Button
    private lateinit var overlayStatus: TextView
    /**
     * isCapturing on this helper decides both what the start button does and every capture label,
     * in onCreate and again on each resume.
     */
    private lateinit var screenCaptureHelper: ScreenCaptureHelper
    private lateinit var billingManager: BillingManager
    /**
     * Non-null only while the support dialog is showing, because its dismiss listener clears it,
     * so billing callbacks that arrive later change nothing but the toast.
     */
    private var supportDialogViews: SupportDialogViews? = null

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. On approval, both the result code and the data intent go
     * to the service as extras. On cancel or missing data the screen shows the idle state.
     */
    private val screenCaptureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            val serviceIntent = Intent(this, MediaProjectionService::class.java).apply {
                putExtra("result_code", result.resultCode)
                putExtra("result_data", result.data)
            }
            ContextCompat.startForegroundService(this, serviceIntent)
        } else {
            updateCaptureStatusText(false)
        }
    }

    /**
     * The overlay settings screen gives no useful result code, so the permission is queried again
     * here. If it is granted, the chain goes straight to the capture prompt without showing the
     * disclosure again.
     */
    private val overlayPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        updateOverlayStatus()
        if (Settings.canDrawOverlays(this)) {
            startScreenCapture()
        } else {
            Toast.makeText(this, R.string.overlay_permission_required, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Stages of Shizuku readiness in order; getShizukuState returns the first one that is not met.
     */
    private enum class ShizukuState {
        NOT_INSTALLED,
        NOT_RUNNING,
        NOT_AUTHORIZED,
        CONNECTED
    }

    /**
     * Filters on the request code so other Shizuku permission results are ignored. The grant
     * result is not read because updateShizukuStatus queries the permission again.
     */
    private val permissionResultListener = Shizuku.OnRequestPermissionResultListener { requestCode, _ ->
        if (requestCode == SHIZUKU_PERMISSION_REQUEST_CODE) {
            updateShizukuStatus()
        }
    }
    /**
     * Both binder callbacks post to the UI thread before refreshing, since updateShizukuStatus
     * writes to views.
     */
    private val binderReceivedListener = Shizuku.OnBinderReceivedListener {
        runOnUiThread {
            updateShizukuStatus()
        }
    }
    private val binderDeadListener = Shizuku.OnBinderDeadListener {
        runOnUiThread {
            updateShizukuStatus()
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // The result is ignored
    }

    /**
     * Only the capture status action is handled; a missing extra reads as false, which shows the
     * idle state.
     */
    private val captureStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "app.brinovex.ACTION_CAPTURE_STATUS_CHANGED") {
                updateCaptureStatusText(intent.getBooleanExtra("app.brinovex.EXTRA_CAPTURE_STATUS", false))
            }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
     * versions skip the request; otherwise it is asked for on each onCreate while not granted.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Guards against a second session: nothing is launched while capture runs. Otherwise the
     * helper builds the consent intent and its result goes to screenCaptureLauncher.
     */
    private fun startScreenCapture() {
        if (screenCaptureHelper.isCapturing()) {
            return
        }
        val captureIntent = screenCaptureHelper.createScreenCaptureIntent()
        screenCaptureLauncher.launch(captureIntent)
    }

    /**
     * Wraps the base context before any resource is read, so every getString in this activity goes
     * through the context that AppLanguage.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DynamicColors.applyToActivityIfAvailable(this)

        // OpenCV must load before any other setup. On failure the activity finishes early, which
        // leaves the lateinit fields unassigned and registers no Shizuku listeners.
        if (!OpenCVLoader.initLocal()) {
            Toast.makeText(this, R.string.opencv_load_failed, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        NotificationUtils.createNotificationChannel(this)
        requestNotificationPermission()

        // Pads the root by the system bar insets so edge-to-edge content does not sit under the
        // status and navigation bars. The insets are returned unconsumed so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        captureStatus = findViewById(R.id.tv_capture_status)
        startCapture = findViewById(R.id.btn_start_capture)
        shizukuStatus = findViewById(R.id.tv_shizuku_status)
        requestShizuku = findViewById(R.id.btn_request_shizuku)
        overlayStatus = findViewById(R.id.tv_overlay_status)
        captureDescription = findViewById(R.id.tv_capture_description)
        findViewById<TextView>(R.id.tv_version).text = "v1.0.0"

        screenCaptureHelper = ScreenCaptureHelper.getInstance(this)
        // Each listener callback goes through runOnUiThread because both of them update views.
        billingManager = BillingManager(
            context = this,
            listener = object : BillingManager.Listener {
                override fun onProductsUpdated(products: List<BillingManager.SupportProduct>) {
                    runOnUiThread { updateSupportProducts(products) }
                }

                override fun onBillingEvent(event: BillingManager.BillingEvent) {
                    runOnUiThread { showBillingEvent(event) }
                }
            },
        )
        billingManager.connect()

        // Acts as a toggle: while capturing, stopping the service ends the session. Otherwise
        // setup continues only when the Shizuku binder answers and permission is granted.
        startCapture.setOnClickListener {
            if (screenCaptureHelper.isCapturing()) {
                stopService(Intent(this, MediaProjectionService::class.java))
            } else if (Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                showScreenCaptureDisclosure()
            } else {
                Toast.makeText(this, R.string.shizuku_authorization_required, Toast.LENGTH_LONG).show()
            }
        }

        // The action follows the same state that sets the button label. CONNECTED only refreshes,
        // and updateShizukuStatus disables the button in that state.
        requestShizuku.setOnClickListener {
            when (getShizukuState()) {
                ShizukuState.NOT_INSTALLED -> openShizukuDownload()
                ShizukuState.NOT_RUNNING -> openShizukuApp()
                ShizukuState.NOT_AUTHORIZED -> Shizuku.requestPermission(SHIZUKU_PERMISSION_REQUEST_CODE)
                ShizukuState.CONNECTED -> updateShizukuStatus()
            }
        }

        findViewById<Button>(R.id.btn_shizuku_help).setOnClickListener {
            showShizukuGuide()
        }

        findViewById<Button>(R.id.btn_support_developer).setOnClickListener {
            showSupportDeveloper()
        }

        findViewById<Button>(R.id.btn_privacy_policy).setOnClickListener {
            showPrivacyPolicy()
        }

        // Added after the views are bound, since the callbacks write to shizukuStatus and
        // requestShizuku. The three refresh calls after them fill in the first texts.
        Shizuku.addBinderReceivedListenerSticky(binderReceivedListener)
        Shizuku.addBinderDeadListener(binderDeadListener)
        Shizuku.addRequestPermissionResultListener(permissionResultListener)
        updateShizukuStatus()
        updateOverlayStatus()
        updateCaptureStatusText(screenCaptureHelper.isCapturing())
    }

    /**
     * Only the positive button continues setup; cancel leaves every permission and service as it
     * is.
     */
    private fun showScreenCaptureDisclosure() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.screen_capture_disclosure_title)
            .setMessage(R.string.screen_capture_disclosure_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.agree_and_continue) { _, _ -> continueCaptureSetup() }
            .show()
    }

    /**
     * If overlay permission is missing, this package's overlay settings screen opens and
     * overlayPermissionLauncher resumes the chain; otherwise capture starts at once.
     */
    private fun continueCaptureSetup() {
        if (!Settings.canDrawOverlays(this)) {
            overlayPermissionLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"),
                ),
            )
        } else {
            startScreenCapture()
        }
    }

    /**
     * One state snapshot drives the label, the button text and the enabled flag, so they always
     * agree. Example: Shizuku installed but its binder not answering gives NOT_RUNNING, which
     * shows the not-running text and an Open button.
     */
    private fun updateShizukuStatus() {
        val state = getShizukuState()
        shizukuStatus.text = when (state) {
            ShizukuState.NOT_INSTALLED -> getString(R.string.shizuku_not_installed)
            ShizukuState.NOT_RUNNING -> getString(R.string.shizuku_not_running)
            ShizukuState.NOT_AUTHORIZED -> getString(R.string.shizuku_not_authorized)
            ShizukuState.CONNECTED -> getString(R.string.shizuku_authorized, Shizuku.getVersion())
        }
        requestShizuku.setText(
            when (state) {
                ShizukuState.NOT_INSTALLED -> R.string.install
                ShizukuState.NOT_RUNNING -> R.string.open
                ShizukuState.NOT_AUTHORIZED -> R.string.authorize
                ShizukuState.CONNECTED -> R.string.connected
            },
        )
        requestShizuku.isEnabled = state != ShizukuState.CONNECTED
    }

    /**
     * Checks run in order and the first failure wins. An unreachable binder and a server older
     * than v11 are both reported as NOT_RUNNING, and checkSelfPermission is reached only once the
     * binder responds.
     */
    private fun getShizukuState(): ShizukuState {
        if (!isShizukuInstalled()) return ShizukuState.NOT_INSTALLED
        if (!Shizuku.pingBinder() || Shizuku.isPreV11()) return ShizukuState.NOT_RUNNING
        if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
            return ShizukuState.NOT_AUTHORIZED
        }
        return ShizukuState.CONNECTED
    }

    /**
     * getPackageInfo throws when the package is absent, so any caught failure counts as not
     * installed.
     */
    private fun isShizukuInstalled(): Boolean {
        return runCatching {
            packageManager.getPackageInfo(SHIZUKU_PACKAGE_NAME, 0)
        }.isSuccess
    }

    /**
     * A null launch intent means there is no launcher activity to open, so the setup guide is
     * shown instead.
     */
    private fun openShizukuApp() {
        val launchIntent = packageManager.getLaunchIntentForPackage(SHIZUKU_PACKAGE_NAME)
        if (launchIntent != null) {
            startActivity(launchIntent)
        } else {
            showShizukuGuide()
        }
    }

    /**
     * Targets the Play Store app first. If startActivity throws, for example when no activity
     * handles the intent, it falls back to the web listing.
     */
    private fun openShizukuDownload() {
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$SHIZUKU_PACKAGE_NAME"),
        ).setPackage("com.android.vending")
        if (runCatching { startActivity(marketIntent) }.isFailure) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$SHIZUKU_PACKAGE_NAME"),
                ),
            )
        }
    }

    private fun showShizukuGuide() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_shizuku_guide, null)
        // The dialog is created before show so the close button in the inflated layout can dismiss
        // this exact instance.
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setNeutralButton(R.string.download_shizuku) { _, _ -> openShizukuDownload() }
            .setPositiveButton(R.string.official_guide) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SHIZUKU_GUIDE_URL)))
            }
            .create()
        dialogView.findViewById<Button>(R.id.btn_close_shizuku_guide).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showPrivacyPolicy() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.privacy_policy)
            .setMessage(getString(R.string.privacy_policy_content) + "\n\n" + getString(R.string.privacy_policy_payments))
            .setPositiveButton(R.string.close, null)
            .show()
    }

    private fun showSupportDeveloper() {
        // A fresh view set is inflated each time and stored before connect is called, so product
        // results that land in updateSupportProducts find views to fill. Each button launches the
        // tip flow for the product id it is mapped to.
        val dialogView = layoutInflater.inflate(R.layout.dialog_support_developer, null)
        supportDialogViews = SupportDialogViews(
            coffee = dialogView.findViewById(R.id.btn_support_coffee),
            lunch = dialogView.findViewById(R.id.btn_support_lunch),
            generous = dialogView.findViewById(R.id.btn_support_generous),
            status = dialogView.findViewById(R.id.tv_support_status),
        )
        supportDialogViews?.buttonsByProductId?.forEach { (productId, button) ->
            button.setOnClickListener { billingManager.launchTip(this, productId) }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.support_developer)
            .setView(dialogView)
            .setNegativeButton(R.string.close, null)
            .setOnDismissListener { supportDialogViews = null }
            .show()
        billingManager.connect()
    }

    /**
     * Returns when no dialog is open. A button is enabled only if its id appears in products; its
     * label is the local name, with the formatted price added when known. Example: a list holding
     * only support_lunch enables just that button, while the other two stay disabled with plain
     * names.
     */
    private fun updateSupportProducts(products: List<BillingManager.SupportProduct>) {
        val views = supportDialogViews ?: return
        val productsById = products.associateBy { it.productId }
        views.buttonsByProductId.forEach { (productId, button) ->
            val product = productsById[productId]
            // Any id other than coffee or lunch gets the generous label.
            val fallback = when (productId) {
                "support_coffee" -> getString(R.string.support_coffee)
                "support_lunch" -> getString(R.string.support_lunch)
                else -> getString(R.string.support_generous)
            }
            button.isEnabled = product != null
            button.text = product?.let {
                getString(R.string.support_product_with_price, fallback, it.formattedPrice)
            } ?: fallback
        }
        // The status line says support is unavailable only when the list is empty; one product is
        // enough for the optional text.
        views.status.setText(
            if (products.isEmpty()) R.string.support_unavailable else R.string.support_optional,
        )
    }

    /**
     * Every event is shown as a toast and, when the support dialog is open, is also written to its
     * status line.
     */
    private fun showBillingEvent(event: BillingManager.BillingEvent) {
        val messageRes = when (event) {
            BillingManager.BillingEvent.THANK_YOU -> R.string.support_thanks
            BillingManager.BillingEvent.PENDING -> R.string.support_pending
            BillingManager.BillingEvent.UNAVAILABLE -> R.string.support_unavailable
            BillingManager.BillingEvent.ERROR -> R.string.support_error
        }
        supportDialogViews?.status?.setText(messageRes)
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()
    }

    private data class SupportDialogViews(
        val coffee: Button,
        val lunch: Button,
        val generous: Button,
        val status: TextView,
    ) {
        /**
         * Fixes the product ids the dialog offers. A new product needs a button here and a label
         * in updateSupportProducts.
         */
        val buttonsByProductId = mapOf(
            "support_coffee" to coffee,
            "support_lunch" to lunch,
            "support_generous" to generous,
        )
    }

    private fun updateOverlayStatus() {
        overlayStatus.text = getString(
            if (Settings.canDrawOverlays(this)) R.string.overlay_ready else R.string.overlay_pending,
        )
    }

    /**
     * One flag sets all three texts so the status, description and button label never disagree.
     */
    private fun updateCaptureStatusText(isRecognizing: Boolean) {
        captureStatus.setText(
            if (isRecognizing) R.string.capture_running else R.string.capture_idle,
        )
        captureDescription.setText(
            if (isRecognizing) R.string.capture_running_description else R.string.capture_idle_description,
        )
        startCapture.setText(
            if (isRecognizing) R.string.stop_recognition else R.string.start_recognition,
        )
    }

    /**
     * Statuses are refreshed on every resume because permissions may have changed in other apps.
     * The receiver is only registered while resumed, so the isCapturing read here covers
     * broadcasts sent while paused.
     */
    override fun onResume() {
        super.onResume()
        updateShizukuStatus()
        updateOverlayStatus()
        updateCaptureStatusText(screenCaptureHelper.isCapturing())

        val filter = IntentFilter("app.brinovex.ACTION_CAPTURE_STATUS_CHANGED")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(captureStatusReceiver, filter)
    }

    override fun onPause() {
        // Unregistered before super.onPause, matching the registration in onResume.
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(captureStatusReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Not set when onCreate finished early because OpenCV failed to load
        if (::billingManager.isInitialized) {
            billingManager.close()
        }
        // Each Shizuku listener is removed here so the library holds no reference to the destroyed
        // activity.
        Shizuku.removeRequestPermissionResultListener(permissionResultListener)
        Shizuku.removeBinderReceivedListener(binderReceivedListener)
        Shizuku.removeBinderDeadListener(binderDeadListener)
        super.onDestroy()
    }

    companion object {
        /**
         * The request code is matched in permissionResultListener. The package name is used for
         * install detection, launching and store links.
         */
        private const val SHIZUKU_PERMISSION_REQUEST_CODE = 101
        private const val SHIZUKU_PACKAGE_NAME = "moe.shizuku.privileged.api"
        private const val SHIZUKU_GUIDE_URL = "https://shizuku.rikka.app/guide/setup/"
    }
}
