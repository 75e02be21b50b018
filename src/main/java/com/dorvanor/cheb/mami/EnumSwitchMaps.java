/*
 * Holds four int tables, one per enum, indexed by a constant's ordinal. Each slot holds a case
 * number starting at 1, so switch code can branch on plain numbers; a constant with no entry maps
 * to 0.
 */
package com.dorvanor.cheb.mami;

/**
 * Lookup tables for switch statements over enums.
 */
final class EnumSwitchMaps
{
  EnumSwitchMaps() { }

  static final int[] shuffleMode = new int[PlayOrder.values().length];

  static final int[] playlistError;

  static final int[] playbackState;

  static final int[] repeatMode;

  static {
    try {
      // If a listed constant is absent at run time, the NoSuchFieldError is swallowed and only
      // that slot stays 0, leaving every other entry set.
      shuffleMode[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) { }
    try {
      shuffleMode[PlayOrder.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) { }
    // Sized from values().length so every constant, listed or not, has a slot; whatever ordinal
    // ERROR_LOADING has, that slot ends up holding 2.
    playlistError = new int[PlaylistStatus.values().length];
    try {
      playlistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) { }
    try {
      playlistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) { }
    try {
      playlistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) { }
    playbackState = new int[PlaybackState.values().length];
    try {
      playbackState[PlaybackState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) { }
    try {
      playbackState[PlaybackState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) { }
    try {
      playbackState[PlaybackState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) { }
    try {
      playbackState[PlaybackState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e) { }
    repeatMode = new int[RepeatMode.values().length];
    try {
      repeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e) { }
    try {
      repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e) { }
    try {
      repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e) { }
  }
}
