// Stand-in for Firebase Auth's exception types (real class names and error codes).
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** ERROR_INVALID_EMAIL, ERROR_WRONG_PASSWORD, ERROR_INVALID_VERIFICATION_CODE, ERROR_SESSION_EXPIRED, ERROR_INVALID_PHONE_NUMBER. */
open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** ERROR_USER_NOT_FOUND, ERROR_USER_DISABLED. */
class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** ERROR_EMAIL_ALREADY_IN_USE, ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** ERROR_WEAK_PASSWORD: under 6 characters. */
class FirebaseAuthWeakPasswordException(errorCode: String, message: String) : FirebaseAuthInvalidCredentialsException(errorCode, message)

/** ERROR_INVALID_ACTION_CODE: an unknown or used link code. */
class FirebaseAuthActionCodeException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
