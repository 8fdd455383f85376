/*
 * Reports a photo download by path, with the request id and crc for the listener to match;
 * everything is in fields, not data.
 */
package app.event;

/**
 * A driver photo has been downloaded to filePath; an empty path means the download failed.
 */
public class PhotoLoadedEvent extends AppEvent {
    public final String filePath;
    public final long requestId;
    public final long crc;

    public PhotoLoadedEvent(String filePath, long requestId, long crc) {
        super(EventTypes.PHOTO_LOADED);
        this.filePath = filePath;
        this.requestId = requestId;
        this.crc = crc;
    }
}
