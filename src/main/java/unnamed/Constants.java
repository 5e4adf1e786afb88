/*
 * Holds one shared SentinelMarker constant, built with byte 2.
 */
package unnamed;

public interface Constants {
	SentinelMarker DEFAULT = new SentinelMarker((byte) 2);
}
