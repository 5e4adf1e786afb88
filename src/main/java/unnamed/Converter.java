/*
 * Declares a single-method contract that turns one result object into another.
 */
package unnamed;

public interface Converter {

    Object transform(Object result);
}
