package unnamed;

/**
 * Holds one PendingRequest; the reference cannot change after construction.
 */
public final class RequestHolder {
	public final PendingRequest request;

	public RequestHolder(PendingRequest request) {
		this.request = request;
	}
}
