package com.zenmevo.auth

import java.util.Locale

/** Maps the default locale's country to a dial prefix, falling back to +1. */
fun defaultPhonePrefix(): String {
    // An empty country, as from a language-only locale, or any unlisted one gets "+1". AuthUiState
    // uses this as the phoneNumber default, so it is computed at each construction without that
    // argument; copy() keeps the existing number.
    return when (Locale.getDefault().country.uppercase()) {
        "US", "CA" -> "+1"
        "AL" -> "+355"; "AT" -> "+43"; "BE" -> "+32"; "BA" -> "+387"
        "BG" -> "+359"; "HR" -> "+385"; "CZ" -> "+420"; "DK" -> "+45"; "FI" -> "+358"
        "FR" -> "+33"; "DE" -> "+49"; "GR" -> "+30"; "HU" -> "+36"; "IE" -> "+353"
        "IT" -> "+39"; "ME" -> "+382"; "NL" -> "+31"; "MK" -> "+389"; "NO" -> "+47"
        "PL" -> "+48"; "PT" -> "+351"; "RO" -> "+40"; "RS" -> "+381"
        "SK" -> "+421"; "SI" -> "+386"; "ES" -> "+34"; "SE" -> "+46"; "CH" -> "+41"
        "GB" -> "+44"; "XK" -> "+383"; "AE" -> "+971"; "AR" -> "+54"; "AU" -> "+61"; "BR" -> "+55"
        "CL" -> "+56"; "CN" -> "+86"; "CO" -> "+57"; "EG" -> "+20"; "IL" -> "+972"; "IN" -> "+91"
        "JP" -> "+81"; "KE" -> "+254"; "MX" -> "+52"; "NG" -> "+234"; "NZ" -> "+64"; "PE" -> "+51"
        "SA" -> "+966"; "KR" -> "+82"; "TR" -> "+90"; "ZA" -> "+27"
        else -> "+1"
    }
}
