/*
 * A marker interface that adds nothing to Sink, so any RawSink can be used wherever a Sink is
 * expected.
 */
package unnamed;

public interface RawSink extends Sink {
}
