/*
 * Shows the audio module's dialogs: a rename prompt built on AlertDialog with an EditText, and tip
 * dialogs with only an OK button built through DialogBuilder.
 */
package com.lansadex.module_audio_converter

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.lansadex.lib_dialog.dialog.DialogBuilder

object AudioConverterDialog {

    /** Asks for a new name; OK hands over the trimmed text unless it is blank. */
    fun showRenameDialog(activity: Activity, onRename: (String) -> Unit) {
        val input = EditText(activity).apply { hint = "请输入新名称" }
        AlertDialog.Builder(activity).setTitle("重命名").setView(input)
            .setPositiveButton("确定") { _, _ ->
                input.text.toString().trim().takeIf { it.isNotBlank() }?.let(onRename)
            }
            .setNegativeButton("取消", null).show()
    }

    fun privacyPolicyDialog(activity: Activity, title: String) =
        tip(activity, "隐私说明", "使用「$title」功能即表示您同意我们按隐私政策处理该功能所需的内容。")

    fun tipDialog(activity: Activity, message: String) = tip(activity, "提示", message)

    private fun tip(activity: Activity, title: String, message: String) {
        // The OK button keeps its empty default action, so it only closes the tip.
        DialogBuilder(activity).createTipDialogBuilder().isSingleButton(true)
            .setTitleText(title).setMessageText(message).show()
    }
}
