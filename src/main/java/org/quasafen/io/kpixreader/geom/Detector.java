/*
 * Declares a public geometry type with no fields or methods.
 */
package org.quasafen.io.kpixreader.geom;

public class Detector {
}
