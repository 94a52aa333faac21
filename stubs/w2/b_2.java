package w2;

/**
 * Stand-in for the equalizer library, which no registry serves: the saved settings bean that
 * MainActivity writes to and reads from the preferences with Gson.
 */
public class b_2 {
    /** Band (seek bar) positions. */
    public int[] a;
    /** Preset. */
    public int b;
    /** Reverb preset. */
    public short c;
    /** Bass strength. */
    public short d;
}
