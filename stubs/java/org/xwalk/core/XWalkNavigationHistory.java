// Stand-in for Crosswalk's navigation history: the pages an XWalkView has shown.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {

    public enum Direction { BACKWARD, FORWARD }

    private final XWalkView view;
    final List<String[]> pages = new ArrayList<String[]>();
    int current = -1;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean canGoForward() {
        return current < pages.size() - 1;
    }

    public void navigate(Direction direction, int steps) {
        current = Math.max(0, Math.min(pages.size() - 1, current + (direction == Direction.BACKWARD ? -steps : steps)));
        view.show(pages.get(current)[0], pages.get(current)[1], false);
    }
}
