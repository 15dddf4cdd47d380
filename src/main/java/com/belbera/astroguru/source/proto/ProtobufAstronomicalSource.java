/*
 * Turns a protocol buffer description of a sky object into the label, line and point lists that
 * AbstractAstronomicalSource exposes. Each stored coordinate goes through
 * GeocentricCoordinates.getInstance, and each string id is resolved through the Resources passed
 * to the constructor. getLabels, getLines and getPoints rebuild their lists from the proto on
 * every call. getNames builds its list once under the object's lock and returns that same list
 * afterwards. Point shapes are translated through a static table that is filled once when the
 * class loads.
 */
package com.belbera.astroguru.source.proto;

import android.content.res.Resources;

import com.belbera.astroguru.source.AbstractAstronomicalSource;
import com.belbera.astroguru.source.LineSource;
import com.belbera.astroguru.source.PointSource;
import com.belbera.astroguru.source.TextSource;
import com.belbera.astroguru.source.impl.LineSourceImpl;
import com.belbera.astroguru.source.impl.PointSourceImpl;
import com.belbera.astroguru.source.impl.TextSourceImpl;
import com.belbera.astroguru.units.GeocentricCoordinates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link com.belbera.astroguru.source.AstronomicalSource} which looks up its
 * data from a {@link com.belbera.astroguru.source.proto.SourceProto.AstronomicalSourceProto}
 */
public class ProtobufAstronomicalSource extends AbstractAstronomicalSource {

    private final SourceProto.AstronomicalSourceProto sourceProto;
    private final Resources resources;

    /**
     * Filled once by the static block below. A proto shape with no entry here makes getPoints pass
     * null as that point's shape.
     */
    private static final Map<SourceProto.Shape, PointSource.Shape> shapeMap =
            new HashMap<SourceProto.Shape, PointSource.Shape>();

    /**
     * Null until the first getNames call, which builds it; later calls return it unchanged for the
     * life of the object.
     */
    private ArrayList<String> nameCache;

    static {
        shapeMap.put(SourceProto.Shape.CIRCLE, PointSource.Shape.CIRCLE);
        // STAR has no point shape of its own and is drawn with the CIRCLE shape.
        shapeMap.put(SourceProto.Shape.STAR, PointSource.Shape.CIRCLE);
        shapeMap.put(SourceProto.Shape.ELLIPTICAL_GALAXY, PointSource.Shape.ELLIPTICAL_GALAXY);
        shapeMap.put(SourceProto.Shape.SPIRAL_GALAXY, PointSource.Shape.SPIRAL_GALAXY);
        shapeMap.put(SourceProto.Shape.IRREGULAR_GALAXY, PointSource.Shape.IRREGULAR_GALAXY);
        shapeMap.put(SourceProto.Shape.LENTICULAR_GALAXY, PointSource.Shape.LENTICULAR_GALAXY);
        shapeMap.put(SourceProto.Shape.GLOBULAR_CLUSTER, PointSource.Shape.GLOBULAR_CLUSTER);
        shapeMap.put(SourceProto.Shape.OPEN_CLUSTER, PointSource.Shape.OPEN_CLUSTER);
        shapeMap.put(SourceProto.Shape.NEBULA, PointSource.Shape.NEBULA);
        shapeMap.put(SourceProto.Shape.HUBBLE_DEEP_FIELD, PointSource.Shape.HUBBLE_DEEP_FIELD);
    }

    public ProtobufAstronomicalSource(
            SourceProto.AstronomicalSourceProto proto,
            Resources resources) {
        this.sourceProto = proto;
        this.resources = resources;
    }

    private static GeocentricCoordinates convertCoordinates(
            SourceProto.GeocentricCoordinatesProto proto) {
        // Right ascension is passed first and declination second, matching the argument order of
        // getInstance.
        return GeocentricCoordinates.getInstance(proto.getRightAscension(), proto.getDeclination());
    }

    @Override
    public List<TextSource> getLabels() {
        // When the proto has no labels, the shared immutable empty list is returned, so callers
        // must not add to the result.
        List<TextSource> labels = Collections.emptyList();
        if (sourceProto.getLabelCount() != 0) {
            // If any label's string id is not found, the loop stops and only the labels built
            // before it are returned. For example, with three labels and a missing id on the
            // second, the result holds just the first label.
            try {
                labels = new ArrayList<TextSource>(sourceProto.getLabelCount());
                for (SourceProto.LabelElementProto label : sourceProto.getLabelList()) {
                    // Label text comes from the string resource named by the label's string index,
                    // not from the proto itself.
                    labels.add(new TextSourceImpl(convertCoordinates(label.getLocation()),
                            resources.getString(label.getStringIndex()), label.getColor(),
                            label.getOffset(), label.getFontSize()));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return labels;
            }
        }
        return labels;
    }

    @Override
    public List<LineSource> getLines() {
        List<LineSource> lines = Collections.emptyList();
        if (sourceProto.getLineCount() != 0) {
            lines = new ArrayList<LineSource>(sourceProto.getLineCount());
            for (SourceProto.LineElementProto line : sourceProto.getLineList()) {
                // Vertices are copied in the proto's order, sized up front by the vertex count.
                List<GeocentricCoordinates> coordinates = new ArrayList<GeocentricCoordinates>(
                        line.getVertexCount());
                for (SourceProto.GeocentricCoordinatesProto coordinate : line
                        .getVertexList()) {
                    coordinates.add(convertCoordinates(coordinate));
                }
                lines.add(new LineSourceImpl(line.getColor(), coordinates, line.getLineWidth()));
            }
        }
        return lines;
    }

    @Override
    public List<PointSource> getPoints() {
        List<PointSource> points = Collections.emptyList();
        if (sourceProto.getPointCount() != 0) {
            points = new ArrayList<PointSource>(sourceProto.getPointCount());
            for (SourceProto.PointElementProto point : sourceProto.getPointList()) {
                // shapeMap.get returns null for any shape the static block did not register.
                points.add(new PointSourceImpl(convertCoordinates(point.getLocation()),
                        point.getColor(), point.getSize(), shapeMap.get(point.getShape())));
            }
        }
        return points;
    }

    @Override
    public GeocentricCoordinates getSearchLocation() {
        // Converted afresh on every call and not cached.
        return convertCoordinates(sourceProto.getSearchLocation());
    }

    @Override
    public synchronized ArrayList<String> getNames() {
        // The method is synchronized, so two threads cannot both see a null cache and both build
        // it.
        if (nameCache == null) {
            try {
                nameCache = new ArrayList<String>(sourceProto.getNameIdsCount());
                for (int nameId : sourceProto.getNameIdsList()) {
                    // A missing id skips only that one name. The cached list can therefore be
                    // shorter than getNameIdsCount; for example, three ids with one missing give
                    // two names.
                    try {
                        nameCache.add(resources.getString(nameId));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // After any other failure, nameCache keeps whatever names were added before it.
                // Because it is no longer null, it is not rebuilt on later calls.
                e.printStackTrace();
            }
        }
        return nameCache;
    }
}
