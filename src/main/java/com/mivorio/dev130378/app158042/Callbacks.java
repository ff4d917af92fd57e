package com.mivorio.dev130378.app158042;

/**
 * Callback contract of the audio cache.
 */
public interface Callbacks {

    interface ResultListener {

        void onResult(String key, CacheItem.CacheState state);

    }

}
