package app.push.sdk.core.common;

/**
 * Process-wide push timing values. PushHandler.loadConfig overwrites the reconnect, reallocate
 * and retry values from the upns tags of res/Manifest.xml; without those tags the defaults below
 * stay.
 */
public class IntervalConfig {

    /** FCM sender id from the gcm-sender-id or fcm-sender-id tag. */
    public static String fcmSenderId;

    /** Reconnect delays in ms used in turn after failed MQTT connects (reconnect-interval). */
    public static long reconnectInterval1 = 10 * 1000L;
    public static long reconnectInterval2 = 30 * 1000L;
    public static long reconnectInterval3 = 60 * 1000L;

    /** Upper bounds in ms of the random delay before a server reallocation (reallocate-interval). */
    public static int reallocateInterval1 = 10 * 1000;
    public static int reallocateInterval2 = 30 * 1000;
    public static int reallocateInterval3 = 60 * 1000;

    /** Attempts of a service-and-user registration: a number or "auto" (no limit); null = 2. */
    public static String retryRegistCount;

    /** The agent restart interval in ms. */
    public static int restartIntervalMs = 60 * 1000;

    /** The start of the keep-alive job window in seconds when no restart interval is set. */
    public static int defaultInterval = 60;
}
