package unnamed;

/** The platform in use. */
public class Platform extends Defaults {
}
