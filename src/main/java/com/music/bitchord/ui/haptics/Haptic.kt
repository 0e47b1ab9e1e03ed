package com.music.bitchord.ui.haptics

/** The app's semantic haptics; [rhythmOf] spells each one out. */
enum class Haptic { Expand, Pause, Resume, Select, SkipNext, SkipPrevious, Tap, Tick, ToggleOff, ToggleOn }
