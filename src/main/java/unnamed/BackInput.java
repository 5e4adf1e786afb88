/*
 * Base for a back input driven by a BackDispatcher: finish starts the gesture if needed, then
 * completes it by running the found handler or the holder's fallback action.
 */
package unnamed;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * finish needs holder set first; without a dispatcher it only reports through Assert.illegalState.
 */
public abstract class BackInput {

	public BackDispatcher holder;
	public boolean executed;

	public BackInput() {
		super();
	}

	public final void finish() {
		if (holder == null) {
			Assert.illegalState("This input is not added to any dispatcher.");
		} else {
			// If handleInput was not called yet, finish calls it, so core holds this input with
			// direction -1 and the check below passes.
			if (!executed) {
				BackDispatcher handlerHolder = holder;
				handlerHolder.handleInput(this, null);
			}
			BackDispatcher handlerHolder2 = holder;
			DispatcherCore core = (DispatcherCore) handlerHolder2.core;
			DefaultBackHandler fallback = (DefaultBackHandler) handlerHolder2.fallback;
			BackInput input = this;

			// Only when this input is active with direction -1 does finish navigate back. The core
			// is reset first, then set idle afterwards.
			if (input.equals(core.activeInput) && -1 == core.direction) {
				BackHandler handler = core.activeHandler;
				if (handler == null) {
					handler = core.findHandler(-1);
				}

				// The core fields are cleared before the handler or fallback runs, and the state
				// becomes idle only after it.
				core.activeHandler = null;
				core.direction = 0;
				core.activeInput = null;
				if (handler == null) {
					((BackDispatcherHolder) fallback.target).fallbackAction.run();
				} else {
					MainActivity activity = (MainActivity) handler.owner.activity;
					// Inside a conversation, back switches to the current tab; otherwise the
					// activity finishes with its transition.
					if (activity.inConversation) {
						activity.switchTab(activity.currentTab);
					} else {
						activity.finishAfterTransition();
					}
				}
				core.state.update(IdleState.INSTANCE);
			}
			// Reset so the next use goes through handleInput again.
			executed = false;
		}
	}

	public void onFinish(boolean value) {
	}

}
