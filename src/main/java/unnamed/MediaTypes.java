/*
 * Parses content-type strings into the wrapper using okhttp3's strict parser.
 */
package unnamed;

public final class MediaTypes {
    // Throws IllegalArgumentException when the value is not a well-formed content type.
    public static MediaType parse(String value) {
        return new MediaType(okhttp3.MediaType.get(value));
    }
}
