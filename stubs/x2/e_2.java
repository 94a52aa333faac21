package x2;

/**
 * Stand-in for the equalizer library, which no registry serves: the equalizer settings shared by
 * the app and the dialog (com.bullhead.equalizer.a_2), which applies them and keeps them current.
 */
public class e_2 {
    /** Equalizer enabled. */
    public static boolean a;
    /** Settings reloaded from storage: the dialog applies them instead of the device's own. */
    public static boolean b;
    /** Band (seek bar) positions. */
    public static int[] c;
    /** Preset. */
    public static int d;
    /** Reverb preset. */
    public static short e;
    /** Bass strength. */
    public static short f;
    /** The current model. */
    public static a_2 g;
}
