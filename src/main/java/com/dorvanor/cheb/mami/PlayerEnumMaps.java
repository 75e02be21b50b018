/*
 * Gives each enum constant a fixed case number taken from its ordinal, so switches can branch on
 * stable small integers whatever order the constants are declared in.
 */
package com.dorvanor.cheb.mami;

// Ordinal-to-case tables for switches over the player's enums.
final class PlayerEnumMaps {
    /**
     * Indexed by PlayOrder ordinal: SEQUENTIAL maps to 1 and SHUFFLE to 2. The array is sized to
     * the enum, so every ordinal is a valid index, and an unset entry stays 0, which matches none
     * of the assigned numbers.
     */
    static final int[] $SwitchMap$com$dorvanor$cheb$mami$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$dorvanor$cheb$mami$PlaylistStatus;
    static final int[] $SwitchMap$com$dorvanor$cheb$mami$PlaybackState;
    static final int[] $SwitchMap$com$dorvanor$cheb$mami$RepeatMode;

    static {
        // Each assignment is wrapped on its own, so a constant missing at run time raises
        // NoSuchFieldError for that entry only; its entry stays 0 and the rest are still filled.
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        // PlaylistStatus: ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3; any
        // other constant stays 0.
        $SwitchMap$com$dorvanor$cheb$mami$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }
        // PlaybackState: Preparing maps to 1, Stopped to 2, Playing to 3 and Paused to 4; any
        // other constant stays 0.
        $SwitchMap$com$dorvanor$cheb$mami$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dorvanor$cheb$mami$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {
        }
        // RepeatMode: OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3. All four tables are
        // filled once, when the class is first loaded.
        $SwitchMap$com$dorvanor$cheb$mami$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$dorvanor$cheb$mami$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dorvanor$cheb$mami$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$dorvanor$cheb$mami$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }
    }
}
