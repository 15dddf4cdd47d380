package com.belbera.astroguru.detection.impl;

/**
 * Scans a grid of frames; implementations record their results in their own state rather than
 * returning them.
 */
public interface IScanner {

    /**
     * Scan through all frames in the frame collection
     */
    void scanFrames();
}
