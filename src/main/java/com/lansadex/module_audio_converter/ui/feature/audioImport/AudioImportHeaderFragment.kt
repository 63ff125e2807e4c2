/*
 * Lets the user import one audio item into the hosting audio activity. Tapping the import button
 * requests READ_MEDIA_AUDIO permission, and only once it is granted does the button open
 * ImportActivity. That activity returns the chosen AudioEntity under the "import" extra, and the
 * result callback passes it to the host's setAudioEntity.
 */
package com.lansadex.module_audio_converter.ui.feature.audioImport

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.lansadex.lib_base.app.BaseFragment
import com.lansadex.lib_base.app.BaseViewModel
import com.lansadex.lib_permission.PermissionBuilder
import com.lansadex.module_audio_converter.data.database.AudioEntity
import com.lansadex.module_audio_converter.databinding.FragmentAudioImport1Binding
import com.lansadex.module_audio_converter.ui.base.BaseAudioActivity

class AudioImportHeaderFragment :
    BaseFragment<BaseViewModel, FragmentAudioImport1Binding>(FragmentAudioImport1Binding::inflate) {

    private lateinit var importLauncher: ActivityResultLauncher<Intent>

    override fun initView() {
        // The launcher is registered in initView because AndroidX only accepts result
        // registrations before the fragment is started, not from inside the click handler.
        importLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // A cancelled or back-pressed import leaves the current audio unchanged.
            if (it.resultCode == Activity.RESULT_OK) {
                val intent = it.data
                // The safe cast gives null when the extra is missing or is not an AudioEntity, so
                // that result is ignored.
                val audioEntity = intent?.getSerializableExtra("import") as? AudioEntity
                // The host activity must be a BaseAudioActivity for the cast below to succeed.
                if (audioEntity != null) {
                    (requireActivity() as BaseAudioActivity<*, *>).setAudioEntity(audioEntity)
                }
            }
        }

        binding.btnImport.setOnClickListener {
            PermissionBuilder(
                Manifest.permission.READ_MEDIA_AUDIO,
            ).onGranted {
                importLauncher.launch(Intent(requireContext(), ImportActivity::class.java))
            }.build(this)
        }
    }
}
