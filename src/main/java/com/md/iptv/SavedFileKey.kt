/*
 * Builds a list key from the file name with an "m" prefix, so uniqueness follows file names.
 */
package com.md.iptv

// List key for a saved movie file.
internal object SavedFileKey : (SavedFile) -> Any {
    override fun invoke(file: SavedFile): Any {
        return "m" + file.file.name
    }
}
