package unnamed;

public interface cg extends BufferedSource {
}
