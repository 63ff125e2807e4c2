/*
 * Two-level builder: DialogBuilder holds the cancelable flag, and its inner TipDialogBuilder
 * collects the title, message, OK text and OK action. The tip builder reads the flag from the
 * outer instance when createDialog runs, so setIsCancelable must be called before that.
 */
package com.lansadex.lib_dialog.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

/** Builds plain android.app.AlertDialog tips. */
class DialogBuilder(private val context: Context) {
    private var cancelable = true

    fun setIsCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun createTipDialogBuilder() = TipDialogBuilder()

    /**
     * inner, so it reads the outer context and cancelable flag.
     */
    inner class TipDialogBuilder {
        private var singleButton = false
        private var title = ""
        private var message = ""
        private var okText = "确定"
        private var onOk: () -> Unit = {}

        fun isSingleButton(single: Boolean) = apply { singleButton = single }

        fun setTitleText(text: String) = apply { title = text }

        fun setMessageText(text: String) = apply { message = text }

        fun setOkButtonText(text: String) = apply { okText = text }

        fun setOkButtonClickListener(listener: () -> Unit) = apply { onOk = listener }

        fun createDialog(): Dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(okText) { _, _ -> onOk() }
            .apply { if (!singleButton) setNegativeButton("取消", null) }
            .setCancelable(cancelable)
            .create()

        fun show() = createDialog().show()
    }
}
