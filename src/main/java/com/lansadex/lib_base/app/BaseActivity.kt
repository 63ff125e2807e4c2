/*
 * Gives screens a common base: the subclass passes its ViewBinding inflate function, and onCreate
 * inflates it, sets it as the content view and then calls initView, so binding is ready inside
 * initView. It also holds one lazily built loading dialog shared by showLoading and stopLoading.
 * It adds coroutine launchers tied to lifecycleScope and small helpers for back handling, status
 * bar color and ads.
 */
package com.lansadex.lib_base.app

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.lansadex.lib_base.utils.StatusBarUtils
import com.sc.lib_ad.loadInformationFlowAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Base screen: inflates [binding], then calls [initView]; the UI helpers are safe from any thread. */
abstract class BaseActivity<VM : BaseViewModel, VB : ViewBinding>(
    private val inflate: (LayoutInflater) -> VB
) : AppCompatActivity() {
    /**
     * lateinit: reading it before onCreate reaches the inflate step throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: VB
    /**
     * loading and loadingText are created together on the first showLoading call and reused after
     * that.
     */
    private var loading: Dialog? = null
    private var loadingText: TextView? = null

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
        initView()
    }

    override fun onDestroy() {
        // Dismissing here stops a dialog that is still showing from staying attached to a window
        // that is going away.
        loading?.dismiss()
        super.onDestroy()
    }

    fun showToast(text: String) = runOnUiThread {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /** Shows (or updates) the one loading dialog; [progress] is a 0..1 fraction already in [text]. */
    fun showLoading(text: String, progress: Float = -1f) = runOnUiThread {
        // The first call builds the TextView and a non-cancelable, untitled Dialog around it;
        // later calls only change the text, so one dialog serves every update.
        val label = loadingText ?: TextView(this).also { tv ->
            tv.setPadding(60, 60, 60, 60)
            loadingText = tv
            loading = Dialog(this).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(tv)
                setCancelable(false)
            }
        }
        label.text = text
        // show is skipped when the dialog is already up, so repeated updates do not stack dialogs.
        loading?.takeIf { !it.isShowing }?.show()
    }

    fun stopLoading() = runOnUiThread { loading?.dismiss() }

    /**
     * The coroutine belongs to the activity's lifecycleScope and is cancelled when the activity is
     * destroyed.
     */
    fun launchIO(block: suspend CoroutineScope.() -> Unit) =
        lifecycleScope.launch(Dispatchers.IO, block = block)

    fun launchMain(block: suspend CoroutineScope.() -> Unit) =
        lifecycleScope.launch(Dispatchers.Main, block = block)

    suspend fun <T> withMain(block: suspend CoroutineScope.() -> T): T =
        withContext(Dispatchers.Main, block)

    fun replaceBackPressCallback(name: String, block: () -> Unit) {
        // Each call adds another callback, and the dispatcher runs the most recently added enabled
        // one, so the latest block wins; it is removed when this activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = block()
        })
    }

    fun changeBarState(block: StatusBarUtils.BarState.() -> StatusBarUtils.BarState) {
        // A BarState with default values is handed to block, which returns the state to apply,
        // e.g. { copy(statusBarColor = "#FF000000") }.
        StatusBarUtils.setBarState(window, StatusBarUtils.BarState().block())
    }

    /** Pads [view] by the status bar height. */
    fun setTopView(view: View) {
        // Looks up the platform status_bar_height dimension by name; if it is missing, the top
        // padding becomes 0.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (id > 0) resources.getDimensionPixelSize(id) else 0
        view.setPadding(view.paddingLeft, height, view.paddingRight, view.paddingBottom)
    }

    fun initInformationFlowAd(container: ViewGroup) = loadInformationFlowAd(this, container)
}
