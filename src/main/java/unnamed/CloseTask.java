/*
 * Task for the heap that, when executed, closes the RealCall it was constructed with.
 */
package unnamed;

public final class CloseTask extends HeapNode {
    public final RealCall resource;

    public CloseTask(RealCall resource) {
        this.resource = resource;
    }

    @Override
    public void execute() {
        this.resource.close();
    }
}
