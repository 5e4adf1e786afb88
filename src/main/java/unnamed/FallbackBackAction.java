package unnamed;

/**
 * The back action run when no back handler takes the back key.
 */
public abstract class FallbackBackAction implements Runnable {
}
