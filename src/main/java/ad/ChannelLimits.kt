package ad

/** The notification channels that the app has used: ids from 303303 up to the one in use now. */
object ChannelLimits {
    const val FIRST_CHANNEL_ID = 303303

    /** The id of the channel in use now; the ones below it are old. */
    fun nextChannelId(): Int = FIRST_CHANNEL_ID
}
