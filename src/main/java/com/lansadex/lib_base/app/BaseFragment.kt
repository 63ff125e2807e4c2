/*
 * Base for pages: the subclass passes a ViewBinding inflate function, onCreateView inflates it
 * without attaching it and returns its root, and onViewCreated then calls initView. The toast,
 * loading and coroutine helpers mirror BaseActivity. Loading calls reach the host only when the
 * host is a BaseActivity.
 */
package com.lansadex.lib_base.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Base page: inflates [binding], calls [initView] from onViewCreated; UI helpers go to the host. */
abstract class BaseFragment<VM : BaseViewModel, VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : Fragment() {
    lateinit var binding: VB

    abstract fun initView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Null when the fragment is detached or the host is not a BaseActivity, in which case
     * showLoading and stopLoading do nothing.
     */
    private val baseActivity get() = activity as? BaseActivity<*, *>

    fun showToast(text: String) {
        // Returns quietly when the fragment is not attached to an activity.
        val activity = activity ?: return
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }
    }

    fun showSuccess(text: String) = showToast(text)

    fun showLoading(text: String, progress: Float = -1f) {
        baseActivity?.showLoading(text, progress)
    }

    fun stopLoading() {
        baseActivity?.stopLoading()
    }

    /**
     * This is the fragment's own lifecycleScope, so the work outlives the view and is cancelled
     * only when the fragment is destroyed.
     */
    fun launchIO(block: suspend CoroutineScope.() -> Unit) =
        lifecycleScope.launch(Dispatchers.IO, block = block)

    fun launchMain(block: suspend CoroutineScope.() -> Unit) =
        lifecycleScope.launch(Dispatchers.Main, block = block)

    suspend fun <T> withMain(block: suspend CoroutineScope.() -> T): T =
        withContext(Dispatchers.Main, block)
}
