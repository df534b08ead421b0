/*
 * Holds shared constants: view-type ids, date and time pattern strings, ready-built
 * SimpleDateFormat and DecimalFormat instances, fixed counts and a timeout, with the file-level
 * suppression silencing unused warnings for them.
 */
@file:Suppress("unused")

package com.bravolor.util

import java.text.DecimalFormat
import java.text.SimpleDateFormat

val VIEWTYPE_ITEM = 0
val VIEWTYPE_LOADING = 1
val fixTwoDigit = DecimalFormat("0.00")

object DateFormats {
var counter = 0

val amPmTimePattern: String = "hh:mm aa"
val datePattern: String = "dd/MM/yyyy"
val timePattern: String = "HH:mm:ss"
val dateTimePattern: String = "dd/MM/yyyy HH:mm:ss"

val localTimeFormat: SimpleDateFormat = SimpleDateFormat(timePattern)

val amPmTimeFormat: SimpleDateFormat = SimpleDateFormat(amPmTimePattern)

val dateTimeFormat: SimpleDateFormat = SimpleDateFormat(dateTimePattern)

val dayDateTimeFormat: SimpleDateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm")

val shortDateTimeFormat: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")

// Each '#' digit is optional, so 2.0 prints as "2" and 2.46 rounds to "2.5".
val shortDecimalFormat = DecimalFormat("#.#")
val decimalFormat = DecimalFormat("#.#")

val twoDecimalFormat = DecimalFormat("#.##")

// Zeros force two decimals, so 2 prints as "2.00".
val fixedDecimalFormat = DecimalFormat("0.00")

val primaryCount = 1
val secondaryCount = 2
val tertiaryCount = 2
val quaternaryCount = 1
val quinaryCount = 1
val timeoutMillis = 5000
val activeBookingStatus = 1
}
