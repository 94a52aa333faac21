package x2;

/**
 * Stand-in for the equalizer library, which no registry serves: the equalizer model (bass
 * strength, preset, reverb preset and band positions) that x2.e_2.g holds.
 */
public class a_2 {
    private short bass;
    private int preset;
    private short reverb;
    private int[] bands;

    public short a() { return bass; }
    public int b() { return preset; }
    public short c() { return reverb; }
    public int[] d() { return bands; }

    public void e(short bass) { this.bass = bass; }
    public void g(int preset) { this.preset = preset; }
    public void h(short reverb) { this.reverb = reverb; }
    public void i(int[] bands) { this.bands = bands; }
}
