package uk.dralarix.creflodollar;

/**
 * Marks a component that controls the audio cache.
 */
public interface CacheController {
}
