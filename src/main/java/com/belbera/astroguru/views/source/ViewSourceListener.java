/*
 * Callback that receives the image, text, polyline and point sources to draw, one setter per
 * source type, each taking a zOrder with its list.
 */
package com.belbera.astroguru.views.source;

import com.belbera.astroguru.source.ImageSource;
import com.belbera.astroguru.source.LineSource;
import com.belbera.astroguru.source.PointSource;
import com.belbera.astroguru.source.TextSource;

import java.util.List;

public interface ViewSourceListener {

	public abstract void setImageSources(int zOrder, List<ImageSource> imageSources);
	public abstract void setTextSources(int zOrder, List<TextSource> textSources);
	public abstract void setPolyLineSources(int zOrder, List<LineSource> lineSources);
	public abstract void setPointSources(int zOrder, List<PointSource> pointSources);
	
}
