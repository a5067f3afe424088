/*
 * Receives a download's lifecycle: its start, its progress as a percentage, and a final success
 * flag with the model and item type.
 */
package com.syvavo.livewallpaper.sound_engine;

import com.syvavo.livewallpaper.marvel_avengers.CharacterStorefrontItem;

public interface IDownloadListener {
    
    void onDownloadStarted(CharacterStorefrontItem item, int characterModelType, int typeOfItem);
    void onDownloadProgress(CharacterStorefrontItem item, int percent);
    void onDownloadFinished(CharacterStorefrontItem item, boolean success, int characterModelType, int typeOfItem);
    
}
