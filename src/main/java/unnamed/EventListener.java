package unnamed;

/** An event listener that reports nothing. */
public final class EventListener {
}
