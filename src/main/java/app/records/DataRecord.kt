package app.records

/**
 * A stored form of DATA. Records are checked with isValid() before createData() rebuilds the data.
 */
interface DataRecord<T> {
    fun createData(): T
    fun isValid(): Boolean
}
