package com.zenmevo.data

/** A charity found through the Pledge API; [profileUrl] is its donation page. */
data class PledgeCharity(
    val id: String,
    val name: String,
    val mission: String,
    val profileUrl: String,
)
