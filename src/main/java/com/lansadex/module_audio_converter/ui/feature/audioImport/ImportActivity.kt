/*
 * Shows a two-tab picker for choosing one audio item, either from the local list or from the
 * already-imported list. The confirm button asks the fragment on the visible tab for its selection
 * and returns it to the caller as an RESULT_OK result. An information-flow ad is loaded on every
 * resume and destroyed together with the activity.
 */
package com.lansadex.module_audio_converter.ui.feature.audioImport

import android.content.Intent
import com.lansadex.lib_base.adapter.AdapterUtils
import com.lansadex.lib_base.app.BaseActivity
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.ActivityImportBinding
import com.google.android.material.tabs.TabLayoutMediator
import com.sc.lib_ad.destroyInformationFlowAd
import com.sc.lib_ad.loadInformationFlowAd

class ImportActivity :
    BaseActivity<BaseViewModel, ActivityImportBinding>(ActivityImportBinding::inflate) {

    /**
     * The lazy fragments are single instances shared by the pager adapter and getSelectedAudio, so
     * the selection is read from the same fragment the user sees.
     */
    private val importDatabaseFragment by lazy { ImportDatabaseFragment() }
    private val importLocalFragment by lazy { ImportLocalFragment() }

    override fun onResume() {
        super.onResume()
        // Because this runs in onResume, the ad is loaded again each time the activity returns to
        // the foreground.
        loadInformationFlowAd(binding.ad)
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyInformationFlowAd()
    }

    override fun initView() {
        // Page 0 is the local list and page 1 the imported list. This order must match the tab
        // titles and getSelectedAudio.
        binding.viewPager.adapter = AdapterUtils.createViewPagerAdapter(this, 2) { position ->
            if (position == 0) importLocalFragment else importDatabaseFragment
        }

        TabLayoutMediator(binding.tab, binding.viewPager) { tab, position ->
            tab.text = if (position == 0) "本地" else "已导入"
        }.attach()

        binding.ivBack.setOnClickListener {
            finish()
        }

        binding.btnOk.setOnClickListener {
            importSelected()
        }
    }

    private fun importSelected() {
        // With nothing selected this returns early, so the button does nothing and the picker
        // stays open.
        val selectedAudio = getSelectedAudio() ?: return
        val intent = Intent()
        // The "import" key must match the one read in AudioImportHeaderFragment.
        intent.putExtra("import", selectedAudio)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun getSelectedAudio(): AudioEntity? {
        // Only the visible tab is consulted, so a selection made on the other tab is ignored.
        return if (binding.viewPager.currentItem == 0)
            importLocalFragment.getSelected()
        else
            importDatabaseFragment.getSelected()
    }

}
