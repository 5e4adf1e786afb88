/*
 * A MessageSender state for work in progress that carries the latest navigation event, and equals
 * and hashes by that event alone.
 */
package unnamed;

public final class InProgressState extends MessageSender {

    public final NavigationEvent latestEvent;

    public InProgressState(NavigationEvent navigationEvent) {
        this.latestEvent = navigationEvent;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return obj != null && InProgressState.class == obj.getClass() && ValueEquality.areEqual(this.latestEvent, ((InProgressState) obj).latestEvent);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Follows the event's hash, so equal states hash alike; an event hash of 100 gives 69.
        return this.latestEvent.hashCode() - 31;
    }

    @Override
    public String toString() {
        return "InProgress(latestEvent=" + this.latestEvent + ", direction=-1)";
    }
}
