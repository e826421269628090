package com.zenmevo.auth

/** Which auth method is expanded on the Auth step. */
internal enum class AuthMethod { Email, Google, Phone }
