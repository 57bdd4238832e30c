package com.cyvato.android.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds fallback extension entries used when the platform MimeTypeMap has no answer.
 */
public class MimeTypes {
    

    private Map<String, String> mMimeTypes = new HashMap<String, String>();

    /**
     * adds a pair, keyed by extension, with the mimetype lower-cased as value
     *
     * @param extension
     * @param mimeType
     */
    public void put(final String extension, final String mimeType) {

        final String aValue = mimeType.toLowerCase();
        mMimeTypes.put(extension, aValue);
    }

    /**
     * from a source path, returns the mimetype
     * <p/>
     * source may be filename, encoded or path
     *
     * @param aSource
     * @return the mimetype, or null if unknown
     */
    public String getMimeType(final String aSource) {
       

        String mimeType = null;
        final String aExtension = FileUtils.getExtension(aSource);
        // The platform map is tried first. The local map is only consulted when the extension is
        // empty or unknown there.
        if (aExtension.length() > 0) {
            final MimeTypeMap currentMime = MimeTypeMap.getSingleton();
            mimeType = currentMime.getMimeTypeFromExtension(aExtension);

            if (mimeType != null) {
                return mimeType;
            }
        }

        final String aKey = aExtension.toLowerCase();
        // The lookup key is "." plus the lower-cased extension, so entries are only found when
        // stored under keys of that form.
        mimeType = mMimeTypes.get("." + aKey);
        
        return mimeType;
    }


}
