import java.util.Vector;

/**
 * Accumulator keeps track of a summed value. Can also contain a multiplier.
 */
public final class Accumulator {
    // FIELDS //

    private int total;
    public int multiplier;
    public boolean finished;

    private Vector values;

    /**
     * initValue is not used; the total always starts at 0.
     */
    public Accumulator(int initValue) {
        this.values = new Vector();
        this.multiplier = 1;
        this.total = 0;
    }

    // METHODS //

    public final void finish() {
        finished = true;
    }

    public final String describe() {
        return scaledTotal() + "";
    }

    /**
     * Multiplier is applied only when read, so changing it rescales everything added so far, e.g.
     * total 40 with multiplier 3 gives 120.
     */
    public final int scaledTotal() {
        return total * multiplier;
    }

    public final void add(int newCount) {
        // Each added value is also kept in order in values.
        values.addElement(new Integer(newCount));
        total += newCount;
    }
}
