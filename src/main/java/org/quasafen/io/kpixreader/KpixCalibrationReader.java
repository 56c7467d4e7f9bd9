/*
 * Declares a public reader type in this package with no members.
 */
package org.quasafen.io.kpixreader;

public class KpixCalibrationReader {
}
