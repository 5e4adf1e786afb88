/*
 * Holds one value that threads read and write through Unsafe volatile access at a field offset
 * found once by reflection, plus an update counter guarded by the object's monitor. A null value
 * is stored as the MessageSender.NULL_VALUE sentinel and turned back into null by getState.
 * setState skips writes equal to the current value; otherwise it stores the value and moves the
 * counter from even to odd and back. A writer that arrives while the counter is odd only bumps it
 * by 2 and returns, leaving the loop of the writer already running to settle it back to even.
 */
package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

// 값과 갱신 순번을 함께 가지는 상태 홀더.
public final class VersionedState {

    /**
     * Offset of _state$volatile, used for every volatile read and write of the value.
     */
    public static final long STATE_OFFSET;
    // 홀수 값은 갱신이 진행 중임을 뜻한다.
    public int version;

    private volatile Object _state$volatile;

    static {
        try {
            Field stateField = VersionedState.class.getDeclaredField("_state$volatile");
            STATE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(stateField);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public VersionedState(Object state) {
        this._state$volatile = state;
    }

    public final Object getState() {
        // Because of this check a stored null and the sentinel both read as null.
        SentinelMarker result = MessageSender.NULL_VALUE;
        Object state = UnsafeAccess.UNSAFE.getObjectVolatile(this, STATE_OFFSET);
        return (state == result) ? null : state;
    }

    public final void update(Object newValue) {
        setState(newValue);
    }

    public final void setState(Object newValue) {
        Object nonNullValue = newValue == null ? MessageSender.NULL_VALUE : newValue;
        int version;

        synchronized (this) {
            Unsafe unsafe = UnsafeAccess.UNSAFE;
            long offset = STATE_OFFSET;
            Object prev = unsafe.getObjectVolatile(this, offset);
            // Equality is decided by ValueEquality.areEqual, so an equal but distinct value leaves
            // both the value and the version untouched.
            if (ValueEquality.areEqual(prev, nonNullValue)) {
                return;
            } else {
                unsafe.putObjectVolatile(this, offset, nonNullValue);
                version = this.version;
                // Example: a writer at version 0 sets it to 1 and enters the loop; a second writer
                // arriving meanwhile sees odd 1, sets 3 and returns.
                if ((version & 1) != 0) {
                    version += 2;
                    this.version = version;
                    return;
                } else {
                    version++;
                    this.version = version;
                }
            }
        }

        while (true) {
            synchronized (this) {
                int currentVersion = this.version;
                // Continuing the example, the first writer sees 3 instead of 1, adopts 3 and goes
                // round again; the next pass matches and sets 4, so the counter ends even.
                if (currentVersion == version) {
                    version = currentVersion + 1;
                    this.version = version;
                    return;
                } else {
                    version = currentVersion;
                }
            }
        }
    }

    /**
     * Rethrows the throwable unchanged, without wrapping, because the generic cast is erased; the
     * return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
