/*
 * Immutable value for one back-gesture sample: the edge the swipe started from, its progress, the
 * touch point and the frame time. equals, hashCode and toString each use all five fields.
 */
package unnamed;

public final class NavigationEvent {
    public final int swipeEdge;
    public final float progress;
    public final float touchX;
    public final float touchY;
    public final long frameTimeMillis;

    public NavigationEvent(int swipeEdge, float progress, float touchX, float touchY, long frameTimeMillis) {
        this.swipeEdge = swipeEdge;
        this.progress = progress;
        this.touchX = touchX;
        this.touchY = touchY;
        this.frameTimeMillis = frameTimeMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z2 = true;
        if (this != obj) {
            if (obj == null || NavigationEvent.class != obj.getClass()) {
                z2 = false;
            } else {
                NavigationEvent other = (NavigationEvent) obj;
                // Fields are compared in the order touchX, touchY, progress, swipeEdge,
                // frameTimeMillis, and the first mismatch decides; the floats use plain !=.
                if (this.touchX != other.touchX) {
                    z2 = false;
                } else if (this.touchY != other.touchY) {
                    z2 = false;
                } else if (this.progress != other.progress) {
                    z2 = false;
                } else if (this.swipeEdge != other.swipeEdge) {
                    z2 = false;
                } else if (this.frameTimeMillis != other.frameTimeMillis) {
                    z2 = false;
                }
            }
        }
        return z2;
    }

    @Override
    public final int hashCode() {
        // The steps below work out to (((hX*31 + hY)*31 + hP)*31 + swipeEdge)*31 + hT; for
        // example, with every float and long hash 0 and swipeEdge 1 the result is 31.
        int result = Float.hashCode(this.touchX);
        int i = 31 * result;
        result = Float.hashCode(this.touchY);
        i = 31 * (result + i);
        int i2 = 31 * (this.swipeEdge + 31 * (i + Float.hashCode(this.progress)));
        result = Long.hashCode(this.frameTimeMillis);
        return i2 + result;
    }

    @Override
    public final String toString() {
        StringBuilder sDesc = new StringBuilder();
        sDesc.append("NavigationEvent(touchX=");
        sDesc.append(this.touchX);
        sDesc.append(", touchY=");
        sDesc.append(this.touchY);
        sDesc.append(", progress=");
        sDesc.append(this.progress);
        sDesc.append(", swipeEdge=");
        sDesc.append(this.swipeEdge);
        sDesc.append(", frameTimeMillis=");
        sDesc.append(this.frameTimeMillis);
        sDesc.append(')');
        return sDesc.toString();
    }

}
