package com.sylatix.sonic.utils.calendar

enum class CalendarPart(var calendarPartValue: Char? = null) {
    MONTH('m'),
    QUARTER('q');
    companion object {

        // Falls back to MONTH when no part matches.
        fun fromChar(char: Char): CalendarPart {
            // Matching ignores case, so 'Q' and 'q' both give QUARTER, and any other char gives
            // MONTH.
            return CalendarPart.values().firstOrNull { it.calendarPartValue.toString().equals(char.toString(),ignoreCase = true) }?:MONTH
        }
    }
}
