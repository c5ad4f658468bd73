package ro.evrefen.driverdash

/** State of the speed link shown in the HUD pill. */
enum class Link { LIVE, DEMO, OFFLINE }
