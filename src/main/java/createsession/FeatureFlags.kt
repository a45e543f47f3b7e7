package createsession

/** The screen's feature switches: the newer (v3) duration picker is off, the rate picker is used. */
class FeatureFlags {
    fun isRatePickerV3Enabled(): Boolean = false
}
