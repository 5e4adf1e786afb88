/*
 * A plain record with public mutable fields and no checks on their values.
 */
package unnamed;

// One attachment of a message: type is "image" or "video".
public final class Attachment {
    public String id;
    public String type;
    public String contentType;
    public String url;
    public long size;
    public int version;
}
