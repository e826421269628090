/*
 * Draws a 96dp rounded tile as lazy list item content that opens the system image picker when
 * tapped. The picker launcher and the ProfileUiState are owned by the caller. The picked Uri goes
 * to the launcher's registered callback, not to this class, while isUploadingPhoto controls what
 * the tile shows.
 */
package com.zenmevo.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenmevo.R

/**
 * Holds a State rather than a plain value, so each composition reads the current upload flag.
 */
internal class ProfilePhotoPickerItem(
    private val pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val state: State<ProfileUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Clip and border share one 16dp shape so the outline follows the rounded corners; clip
        // comes before background so the fill is rounded too.
        Box(
            modifier =
                Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
                    .clickable(enabled = !state.value.isUploadingPhoto) {
                        // ImageOnly limits the picker to images; the callback receives null if the
                        // user cancels.
                        pickLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                            ),
                        )
                    },
            contentAlignment = Alignment.Center,
        ) {
            // state.value is read both here and in clickable, so both update when isUploadingPhoto
            // changes; while it is true, taps are ignored and a spinner replaces the add icon, so
            // a second pick cannot start mid-upload.
            if (state.value.isUploadingPhoto) {
                // The spinner stays inside the fixed 96dp tile, so the layout does not shift
                // during upload.
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                // The description comes from string resources so screen readers announce the
                // tile's purpose.
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = stringResource(R.string.profile_add_photo),
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
