/*
 * Shows dialog 2 of Radio31984 for an item when no looked-up data is used: title and description
 * come from the item, and the other fields are set to empty strings.
 */
package com.mivorio.dev130378.app158042;

final class Radio31984InfoFallback implements Runnable {
    final AudioItem item;
    final Radio31984 owner;

    Radio31984InfoFallback(final Radio31984 radio31984, final AudioItem audioItem) {
        this.owner = radio31984;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before any state changes, and dialog 2 is only shown at the end.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The pending item is cleared before the fields are filled in, unlike the listener
        // path.
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog starts at the top for the new item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
