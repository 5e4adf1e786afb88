package unnamed;

/** The platform in use. */
public class e0 extends Defaults {
}
