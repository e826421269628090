package com.zenmevo.matches

import com.zenmevo.data.UserProfile

/** A scored match recommendation with the reason behind it. */
data class SoulMatch(
    val profile: UserProfile,
    val score: Int,
    val reason: String,
)
