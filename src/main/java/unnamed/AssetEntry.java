package unnamed;

/**
 * One entry of a profile asset.
 */
public final class AssetEntry {
}
