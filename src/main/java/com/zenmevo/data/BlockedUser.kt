/*
 * Holds a blocked user's ID, display name and optional photo.
 */
package com.zenmevo.data

data class BlockedUser(val userId: String, val name: String, val photoUrl: String?)
