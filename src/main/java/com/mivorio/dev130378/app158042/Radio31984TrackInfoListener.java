/*
 * Callback for one item's track info lookup. It fills the owner's display fields and shows dialog
 * 2. Title and description always come from the item. Artist, album and year come from the lookup
 * when it returned one.
 */
package com.mivorio.dev130378.app158042;

final class Radio31984TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Radio31984 owner;

    Radio31984TrackInfoListener(final Radio31984 radio31984, final AudioItem audioItem) {
        this.owner = radio31984;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        // Dialog 3 is closed before dialog 2 shows the new info.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null track blanks the three looked-up fields, so a missing result shows empty entries
        // rather than the previous track's values.
        if (track != null) {
            this.owner.trackInfoArtist = track.artist;
            this.owner.trackInfoAlbum = track.album;
            this.owner.trackInfoYear = track.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // On this path the shoutcast text is always blanked and the scroll offset is reset to 0.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled in.
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
