package host;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class KeyStoreStubTest {
  @Test public void appContext() {
    assertEquals("kr.co.welbevik.callbackspike", org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
    assertEquals("콜백 도우미", org.robolectric.RuntimeEnvironment.getApplication().getString(kr.co.welbevik.callbackspike.R.string.app_name));
  }
}
