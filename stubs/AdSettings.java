package com.mivorio.dev130378.app158042;

/**
 * Stand-in for the ad service's settings (see AdManager): only the placement the screens name.
 */
public class AdSettings {
    public enum AdPlacement {
        CONTENT
    }
}
