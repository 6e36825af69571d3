package com.mivorio.dev794332.app1043106;

/**
 * The role of AudioCacheService as the screens hold it.
 */
public interface CacheController {
}
