package com.netease.LSMediaFilter.filter.helper;

/**
 * The camera view's filters.
 */
public enum MagicFilterType {
    /**
     * The only constant, so no other filter can be chosen.
     */
    NONE
}
