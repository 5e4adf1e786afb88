/*
 * Runs a Supplier as a Task in one of two modes, chosen by which constructor is used.
 */
package unnamed;

public final class SupplierTask extends Task {
    public final byte mode;
    public final Supplier getter;

    public SupplierTask(String name, Supplier getter) {
        super(name, true);
        // The two-argument form always makes the task cancelable and uses mode 1.
        mode = 1;
        this.getter = getter;
    }

    public SupplierTask(String name, boolean flag, Supplier getter) {
        super(name, flag);
        // The three-argument form passes flag through as cancelable and uses mode 0.
        mode = 0;
        this.getter = getter;
    }

    @Override
    public long runOnce() {
        // Mode 1 returns the supplier's result as a long and needs it to be a Number. Mode 0 calls
        // the supplier but always reports -1.
        switch (mode) {
        case 0:
            {
                this.getter.get();
                return -1L;
            }
        default:
            {
                return ((Number) this.getter.get()).longValue();
            }
        }
    }
}
