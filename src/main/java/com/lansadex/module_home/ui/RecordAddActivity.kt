/*
 * Creates or edits a meeting record with a cover image, date, title and content. The companion's
 * shared record is set by start before launch and decides the mode: initView prefills the fields
 * from it, and the save icon checks the inputs, then calls update or save. Each writes through
 * RecordDB's dao inside lifecycleScope and then finishes the screen. Picking an image asks for a
 * storage permission first, and the date picker writes text into tvDate that is parsed back with
 * FORMAT when saving. onDestroy clears the shared record.
 */
package com.lansadex.module_home.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.lansadex.lib_base.app.BaseActivity
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_base.recycler.goActivity
import com.lansadex.lib_base.utils.DateTimeUtils
import com.lansadex.lib_base.utils.DialogUtils
import com.lansadex.lib_base.utils.PicSelector
import com.lansadex.lib_base.utils.StatusBarUtils
import com.lansadex.lib_permission.PermissionBuilder
import com.lansadex.module_home.R
import com.lansadex.module_home.databinding.ActivityRecordAddBinding
import com.lansadex.module_home.databinding.HomeDialogDatePickerBinding
import com.lansadex.module_home.model.Record
import com.lansadex.module_home.model.RecordDB
import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.interfaces.OnBindView
import kotlinx.coroutines.launch

/**
 * 描述：会议记录添加
 */
class RecordAddActivity :
    BaseActivity<BaseViewModel, ActivityRecordAddBinding>(ActivityRecordAddBinding::inflate) {

    companion object {
        /**
         * The same pattern formats the prefilled date and parses tvDate's text on save, so any
         * text written into tvDate must fit it.
         */
        private const val FORMAT = "yyyy年MM月dd日"

        /**
         * Handoff from start to the new screen: non-null means edit mode and null means add mode.
         */
        private var record: Record? = null

        /**
         * Sets the shared record before launching, so initView finds it already in place.
         */
        fun start(context: Context, record: Record) {
            this.record = record
            context.goActivity(RecordAddActivity::class.java)
        }
    }

    /**
     * Cover image location. It is empty until prefilled or picked, and a blank value blocks
     * saving.
     */
    var path = ""

    override fun initView() {
        // Bar状态
        changeBarState { copy(statusBarColor = "#FFF8F8F8") }
        setTopView(binding.titleBar)

        // In edit mode, path is copied too, so an unchanged cover still passes the blank check.
        record?.let { record ->
            path = record.cachePath
            Glide.with(this).load(record.cachePath).into(binding.ivUpload)
            binding.etTitle.setText(record.title)
            binding.etContent.setText(record.content)
            binding.tvDate.text = DateTimeUtils.toDateTime(record.timestamp, FORMAT)
        }

        binding.tvDate.setOnClickListener { showDatePicker() }

        binding.ivUpload.setOnClickListener { pickerImage() }

        binding.titleBar.setRightIconClick {
            val date = binding.tvDate.text.toString()
            val title = binding.etTitle.text.toString()
            val content = binding.etContent.text.toString()

            if (path.isBlank()) {
                showToast("请选择封面")
                return@setRightIconClick
            }
            // A date label still showing this text counts as no date chosen.
            if (date == "请选择日期") {
                showToast("请选择会议日期")
                return@setRightIconClick
            }
            if (title.isBlank()) {
                showToast("请输入会议标题")
                return@setRightIconClick
            }
            if (content.isBlank()) {
                showToast("请输入会议内容")
                return@setRightIconClick
            }

            // The mode comes from the shared record, not from whether any field changed.
            if (record != null) update(date, title, content) else save(date, title, content)
        }

        initInformationFlowAd(binding.ad)
    }

    private fun update(date: String, title: String, content: String) {
        lifecycleScope.launch {
            // copy keeps every field not listed here from the edited record. Only the date, the
            // text fields, the cover and a fresh tempId from the clock are replaced.
            RecordDB.getInstance().dao.update(
                record!!.copy(
                    timestamp = DateTimeUtils.toTimestamp(date, FORMAT),
                    tempId = System.currentTimeMillis(),
                    title = title,
                    content = content,
                    cachePath = path
                )
            )
            // finish runs only after the dao call inside the coroutine returns.
            finish()
        }
    }

    private fun save(date: String, title: String, content: String) {
        lifecycleScope.launch {
            // Builds a new Record from the validated inputs, with tempId taken from the current
            // time.
            RecordDB.getInstance().dao.add(
                Record(
                    timestamp = DateTimeUtils.toTimestamp(date, FORMAT),
                    tempId = System.currentTimeMillis(),
                    title = title,
                    content = content,
                    cachePath = path
                )
            )
            finish()
        }
    }

    private fun pickerImage() {
        // The selector opens only once the permission is granted. Each result replaces path and
        // reloads the preview.
        PermissionBuilder("android.permission.MANAGE_EXTERNAL_STORAGE")
            .onGranted {
                PicSelector.Build(this)
                    .isSingleMode(true)
                    .setResultListener {
                        path = it.realPath
                        Glide.with(this).load(path).into(binding.ivUpload)
                    }
                    .build()
            }
            .build(this)
    }

    private fun showDatePicker() {
        // The wheels start at today's date, and y, m and d start at the same values, so pressing
        // OK without scrolling writes today.
        val millis = System.currentTimeMillis()
        val year = DateTimeUtils.toYear(millis)
        val month = DateTimeUtils.toMonth(millis)
        val day = DateTimeUtils.toDay(millis)

        var y = year
        var m = month
        var d = day

        CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.home_dialog_date_picker) {
            override fun onBind(dialog: CustomDialog, v: View) {
                val bind = HomeDialogDatePickerBinding.bind(v)
                val holder = DialogUtils.DialogHolder { dialog.dismiss() }

                //设置年份区间
                bind.wheelYear.setYearFrame(1970, year + 100)
                // Positions count from 1970, the first year of the range, so year 2000 is position
                // 30.
                bind.wheelYear.setSelectedItemPosition(year - 1970, false)
                bind.wheelMonth.setSelectedMonth(month)
                bind.wheelDay.setSelectedDay(day)

                bind.wheelYear.setOnItemSelectedListener { _, data, _ ->
                    y = data.toString().toInt()
                }
                bind.wheelMonth.setOnItemSelectedListener { _, data, _ ->
                    m = data.toString().toInt()
                }
                bind.wheelDay.setOnItemSelectedListener { _, data, _ ->
                    d = data.toString().toInt()
                }

                bind.btnCancel.setOnClickListener { holder.dismiss() }
                bind.btnOk.setOnClickListener {
                    // The numbers are not zero-padded, for example 3 rather than 03, and this text
                    // is later parsed with FORMAT.
                    binding.tvDate.text = "${y}年${m}月${d}日"
                    holder.dismiss()
                }
            }
        }).setDialogLifecycleCallback(object : DialogLifecycleCallback<CustomDialog>() {

            override fun onShow(dialog: CustomDialog?) {
                super.onShow(dialog)
            }

            override fun onDismiss(dialog: CustomDialog?) {
                super.onDismiss(dialog)
            }

        }).setCancelable(false)
            .setMaskColor(Color.parseColor("#77000000"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the shared record keeps a later add from running as an update of this one; a
        // screen recreated for a configuration change keeps editing it.
        if (!isChangingConfigurations) record = null
    }
}
