package app.legend

/** One line of a map legend entry. */
data class LegendItem(val id: String, val label: String, val title: String)
