/*
 * Turns six-character year-month-day strings with a two-digit year into full dates, choosing the
 * century from a reference "current" date. It also compares such dates by their calendar year,
 * month and day fields. getAge and isExpired return null for a null argument, and the two parse
 * methods return null whenever parsing throws. Each method builds its own Calendar in the default
 * time zone, so the fields come from that zone.
 */
package com.norrilin.acuantechipreader.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NorrilinDateParser {
    companion object {
        fun getAge(current: Date?, dob: Date?): Int? {
            if (current == null || dob == null) {
                return null
            }
            val calendar = Calendar.getInstance()
            calendar.time = current
            val curYear = calendar.get(Calendar.YEAR)
            val curDay = calendar.get(Calendar.DAY_OF_MONTH)
            val curMonth = calendar.get(Calendar.MONTH)
            calendar.time = dob
            val dobYear = calendar.get(Calendar.YEAR)
            val dobDay = calendar.get(Calendar.DAY_OF_MONTH)
            val dobMonth = calendar.get(Calendar.MONTH)
            var age = curYear - dobYear
            // The year difference drops by one when this year's birthday has not come yet: an
            // earlier month, or the same month with an earlier day. For example, current
            // 2024-03-10 and dob 1990-03-15 give 34, then 33.
            if (curMonth < dobMonth || curMonth == dobMonth && curMonth == Calendar.FEBRUARY && dobDay == 29 && curDay < 28 || curMonth == dobMonth && curDay < dobDay) {
                age -= 1
            }

            // A dob after the current date gives a negative age here. Adding 100 turns, for
            // example, -6 into 94.
            if (age < 0) {
                age += 100
            }

            return age

        }

        fun isExpired(current: Date?, expiration: Date?): Boolean? {
            if (current == null || expiration == null) {
                return null
            }
            val calendar = Calendar.getInstance()
            calendar.time = current
            val curYear = calendar.get(Calendar.YEAR)
            val curDay = calendar.get(Calendar.DAY_OF_MONTH)
            val curMonth = calendar.get(Calendar.MONTH)
            calendar.time = expiration
            val expYear = calendar.get(Calendar.YEAR)
            val expDay = calendar.get(Calendar.DAY_OF_MONTH)
            val expMonth = calendar.get(Calendar.MONTH)
            // Only the year, month and day are compared, so the time of day is ignored. A document
            // expiring on the current day is not expired.
            return if (expYear < curYear) {
                true
            } else if (expYear == curYear) {
                if (expMonth < curMonth) {
                    true
                } else if (expMonth == curMonth) {
                    expDay < curDay
                } else {
                    false
                }
            } else {
                false
            }
        }

        fun parseDobDate(current: Date?, date: String): Date? {
            try {
                val calendar = Calendar.getInstance()
                calendar.time = current
                // For 2024 the century is 20 and curYear is 24. "991231" has 99 > 24, so it
                // becomes "19991231", and "240101" becomes "20240101".
                val curCentury = calendar.get(Calendar.YEAR) / 100
                val curYear = calendar.get(Calendar.YEAR) % 100

                // Two-digit years after the current year belong to the previous century
                val realDate =
                    if (date.substring(0, 2).toInt() <= curYear) curCentury.toString() + date
                    else (curCentury - 1).toString() + date

                // Input too short for substring, or with non-digit characters, throws, and the
                // catch below turns that into null.
                return SimpleDateFormat("yyyyMMdd", Locale.US).parse(realDate)

            } catch (e: Exception) {
            }
            return null
        }

        fun parseExpDate(current: Date?, date: String): Date? {
            try {
                val calendar = Calendar.getInstance()
                calendar.time = current
                val curCentury = calendar.get(Calendar.YEAR) / 100
                // Two-digit years up to 20 years ahead of the current year are treated as upcoming
                val cutoffYear = calendar.get(Calendar.YEAR) % 100 + 20

                // In 2024 the cutoff is 44, so "300101" is read as 2030 and "500101" as 1950.
                val realDate =
                    if (cutoffYear < 100) {
                        if (date.substring(0, 2).toInt() <= cutoffYear)
                            curCentury.toString() + date
                        else
                            (curCentury - 1).toString() + date
                    } else {
                        // Reached when the current year ends in 80 or more. In 2090 the cutoff is
                        // 110, so "050101" is read as 2105 and "950101" as 2095.
                        if (date.substring(0, 2).toInt() <= cutoffYear - 100)
                            (curCentury + 1).toString() + date
                        else
                            curCentury.toString() + date
                    }

                return SimpleDateFormat("yyyyMMdd", Locale.US).parse(realDate)

            } catch (e: Exception) {
            }
            return null
        }
    }
}
