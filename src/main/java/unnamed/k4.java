package unnamed;

import java.util.List;

public final class k4 {
    public static final List a = EmptyList.INSTANCE;
}
