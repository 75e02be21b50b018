package com.dorvanor.cheb.mami;

import android.view.View;

final class ViewLookup {
    /**
     * The view with the given id under root, or null when none matches.
     */
    static View findView(View root, int id) {
        return root.findViewById(id);
    }
}
