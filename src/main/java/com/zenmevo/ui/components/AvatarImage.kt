/*
 * Draws a circular avatar from one of three sources, in order of preference: the caller's photo
 * URL, a placeholder URL fetched from ProfileRepository, or the name's first letter on a themed
 * circle. The placeholder is loaded asynchronously into state that starts as null, so the initial
 * is shown until that URL arrives, and stays if the fetch yields null.
 */
package com.zenmevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import coil.compose.AsyncImage

import com.zenmevo.R
import com.zenmevo.data.ProfileRepository

/**
 * Circular avatar showing the profile photo, a placeholder avatar, or the name's initial.
 */
@Composable
fun AvatarImage(
    photoUrl: String?,
    name: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    if (photoUrl != null) {
        AsyncImage(
            model = photoUrl,
            contentDescription = contentDescription ?: stringResource(R.string.fields_profile_photo),
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // remember keeps one repository across recompositions, and it is only created when no
        // photo URL is given.
        val repository = remember { ProfileRepository() }
        // With no keys, produceState runs its block once when this branch enters composition and
        // leaves the value null until the call returns.
        val placeholderUrl by produceState<String?>(initialValue = null) {
            value = repository.placeholderAvatarUrl()
        }

        if (placeholderUrl != null) {
            AsyncImage(
                model = placeholderUrl,
                contentDescription = contentDescription ?: stringResource(R.string.profile_default_avatar),
                modifier = modifier.clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Leading spaces are trimmed first, so "  ada" gives "A"; a blank name gives "?".
            val initial = name.trim()
                .firstOrNull()
                ?.uppercaseChar()
                ?.toString() ?: "?"
            // The clip is applied before background so the fill is circular, while size comes from
            // the caller's modifier.
            Box(
                modifier = modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initial,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.displaySmall,
                )
            }
        }
    }
}
