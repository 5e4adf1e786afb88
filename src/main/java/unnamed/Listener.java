/*
 * Declares a callback that receives an HttpResponse as an event.
 */
package unnamed;

public interface Listener {
    void onEvent(HttpResponse response);
}
