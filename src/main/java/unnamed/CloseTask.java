package unnamed;

/**
 * A queued task whose only work is closing the held resource when run.
 */
public final class CloseTask extends HeapNode {
    public final CloseableResource resource;

    public CloseTask(CloseableResource resource) {
        this.resource = resource;
    }

    @Override
    public void execute() {
        this.resource.close();
    }
}
