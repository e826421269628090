package com.zenmevo.data

import com.google.firebase.Timestamp
import java.util.Date

// One document from the top-level `allDonations` collection (per-donation, per-user record).
data class DonationRecord(
    val id: String = "",
    val amount: Double = 0.0,
    val currency: String = "USD",
    val charityId: String? = null,
    val charityName: String = "",
    val donationDate: Date? = null,
    // Passed through as stored; not filtered client-side.
    val status: String = ""
) {
    companion object {
        // Returns null when the document has no `donationDate` timestamp.
        fun fromMap(id: String, map: Map<String, Any?>): DonationRecord? {
            // The `?: return null` leaves fromMap before the constructor runs, so a missing
            // donationDate, or one stored as another type, drops the whole record.
            return DonationRecord(
                id = id,
                amount = (map["amount"] as? Number)?.toDouble() ?: 0.0,
                currency = map["currency"] as? String ?: "USD",
                charityId = map["charityId"] as? String,
                charityName = map["charityName"] as? String ?: "",
                donationDate = (map["donationDate"] as? Timestamp)?.toDate() ?: return null,
                status = map["status"] as? String ?: ""
            )
        }
    }
}
