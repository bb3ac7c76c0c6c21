/**
 * The sound setting. Nothing in the game plays sound; the flag is kept for the settings.
 */
public final class Sound {

    public static boolean disabled;
}
