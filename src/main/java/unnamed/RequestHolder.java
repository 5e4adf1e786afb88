package unnamed;

/**
 * Holds one RealCall; the reference cannot change after construction.
 */
public final class RequestHolder {
	public final RealCall request;

	public RequestHolder(RealCall request) {
		this.request = request;
	}
}
