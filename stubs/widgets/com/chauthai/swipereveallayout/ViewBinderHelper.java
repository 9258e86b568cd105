// A small stand-in for the SwipeRevealLayout library's ViewBinderHelper (com.chauthai.swipereveallayout),
// which no registry here serves; written from the app's callers (DevicesAdapter).
// Remembers each row's open/closed state by id across rebinding of recycled layouts and, with
// setOpenOnlyOne(true), closes the other bound rows when one opens.
package com.chauthai.swipereveallayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private final Set<String> openIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layoutsById = new HashMap<>();
    private final Map<SwipeRevealLayout, String> idsByLayout = new HashMap<>();
    private final SwipeRevealLayout.StateListener stateListener = this::onStateChanged;
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, String id) {
        String previousId = idsByLayout.put(layout, id);
        if (previousId != null && layoutsById.get(previousId) == layout) {
            layoutsById.remove(previousId);
        }
        layoutsById.put(id, layout);
        // Restore the id's state without reporting it back as a change.
        layout.setStateListener(null);
        if (openIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setStateListener(stateListener);
    }

    private void onStateChanged(SwipeRevealLayout layout, boolean opened) {
        String id = idsByLayout.get(layout);
        if (id == null) {
            return;
        }
        if (!opened) {
            openIds.remove(id);
            return;
        }
        if (openOnlyOne) {
            for (String otherId : new ArrayList<>(openIds)) {
                openIds.remove(otherId);
                SwipeRevealLayout other = layoutsById.get(otherId);
                if (other != null && other != layout) {
                    other.close(true);
                }
            }
        }
        openIds.add(id);
    }
}
