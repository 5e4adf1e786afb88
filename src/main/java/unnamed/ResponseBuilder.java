package unnamed;

/**
 * A response as its headers are read, before it is built.
 */
public final class ResponseBuilder {
}
