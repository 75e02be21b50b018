package com.dorvanor.cheb.mami;

/**
 * Asked by ChooserHistory.chooseActivity before it records a choice.
 */
public interface OnChooseListener {
    /**
     * Returns true if the choice is handled here; chooseActivity then returns null and records
     * nothing.
     */
    boolean onChoose();
}
