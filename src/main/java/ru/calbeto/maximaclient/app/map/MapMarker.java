/*
 * Holds the data for one marker on the map: a type, an icon index, two text lines, source and
 * owner references, a distance, a priority, a position, a timestamp and a bitmap icon. Among its
 * public methods, only setIcon changes a field after construction.
 */
package ru.calbeto.maximaclient.app.map;

import android.graphics.Bitmap;

import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.model.NamedRef;

public final class MapMarker {

    int type;
    int index;
    String label;
    String subtitle;
    NamedRef source;
    NamedRef owner;
    double distance;
    int priority;
    LatLon position;
    long timestamp;
    Bitmap icon;


    /**
     * The parameter order differs from the field order. getLabel returns the markerName argument,
     * and getSubtitle returns the markerLabel argument.
     */
    public MapMarker(final int markerType, final String markerLabel, final int iconIndex, final String markerName, final NamedRef sourceInfo,
                     final NamedRef ownerInfo, final double distanceMeters, final int priorityRank, final LatLon coordinates, final long eventTime, final Bitmap markerIcon) {
        this.type = markerType;
        this.index = iconIndex;
        this.label = markerName;
        this.subtitle = markerLabel;
        this.index = iconIndex;
        this.source = sourceInfo;
        this.owner = ownerInfo;
        this.distance = distanceMeters;
        this.priority = priorityRank;
        this.position = coordinates;
        this.timestamp = eventTime;
        this.icon = markerIcon;
    }


    public String getLabel() {
        return label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public LatLon getPosition() {
        return position;
    }

    public NamedRef getOwner() {
        return owner;
    }

    public double getDistance() {
        return distance;
    }

    public int getPriority() {
        return priority;
    }

    public NamedRef getSource() {
        return source;
    }

    /**
     * Replaces the icon. The marker keeps a reference to the given bitmap, not a copy.
     */
    public void setIcon(Bitmap markerIcon) {
        this.icon = markerIcon;
    }
}
