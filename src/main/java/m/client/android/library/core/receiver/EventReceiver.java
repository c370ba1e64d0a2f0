/*
 * An empty class that declares no fields, methods or constructors.
 */
package m.client.android.library.core.receiver;

public class EventReceiver {
}
