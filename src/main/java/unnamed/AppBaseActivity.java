package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base activity: routes the back key through the back dispatcher and activity results through the
 * result registry.
 */
public class AppBaseActivity extends Activity {
    public final Lifecycle dispatcher = new Lifecycle();
    public final StateContainer savedStates = new StateContainer();
    public final ResultRegistry results = new ResultRegistry(this);
    // With no back handler, the back key does what Activity does by default.
    public final ConnectionHolder backHolder = new ConnectionHolder(new ClientSettings() {
        @Override
        public void run() {
            AppBaseActivity.super.onBackPressed();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new UiRunnable(this, backHolder, (byte) 0).run();
        dispatcher.create();
    }

    @Override
    public void onBackPressed() {
        ((ConnectionWrapper) backHolder.lazy.getValue()).finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!results.dispatch(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
