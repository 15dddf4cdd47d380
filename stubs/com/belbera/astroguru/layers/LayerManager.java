// Stand-in for the star-map engine's layer manager (the engine is absent here): nothing to set up.
package com.belbera.astroguru.layers;

public class LayerManager {

    public void initialize() {
    }
}
