/*
 * Exposes the shared Kpix preferences as a JAS preferences topic, backed by the application's user
 * properties.
 */
package org.quasafen.io.kpixreader.jas;

import org.freehep.jas.services.PreferencesTopic;

/**
 * Preferences for Kpix plugin.
 */

public class KpixPluginPreferences extends org.quasafen.io.kpixreader.KpixPreferences implements PreferencesTopic {

        KpixPluginPreferences(KpixReaderPlugin plugin) {
                super(plugin.getApplication().getUserProperties());
        }
}
