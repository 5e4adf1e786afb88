package unnamed;

public interface RawSource extends BufferedSource {
}
