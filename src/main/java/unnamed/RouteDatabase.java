package unnamed;

/** Route database of a client. */
public final class RouteDatabase {
}
