package com.zenmevo.data

import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.Date

/** Whole years from date (read in the device's time zone) to today. */
fun calculateAge(date: Date): Int =
    Period.between(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now()).years

// Height and weight are stored as text such as "175 cm" and "75 kg"; blank means no value.
// Parsing reads the leading digits, so "175 cm", "175" and "175.5 cm" all give 175.
fun parseHeightCm(text: String): Int? = text.trim().takeWhile(Char::isDigit).toIntOrNull()

fun parseWeightKg(text: String): Int? = text.trim().takeWhile(Char::isDigit).toIntOrNull()

fun formatHeightCm(cm: Int?): String = cm?.let { "$it cm" } ?: ""

fun formatWeightKg(kg: Int?): String = kg?.let { "$it kg" } ?: ""
