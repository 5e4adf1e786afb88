package unnamed;

/**
 * Holds one CloseableResource; the reference cannot change after construction.
 */
public final class RequestHolder {
	public final CloseableResource request;

	public RequestHolder(CloseableResource request) {
		this.request = request;
	}
}
