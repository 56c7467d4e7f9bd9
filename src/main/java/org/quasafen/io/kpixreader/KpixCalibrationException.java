/*
 * Checked exception, so callers must catch or declare it; KpixCalibration throws the no-argument
 * form when the range is not normal or the channel's calibration is invalid.
 */
package org.quasafen.io.kpixreader;

public class KpixCalibrationException extends Exception {

    public KpixCalibrationException(Throwable cause) {
        super(cause);
    }

    public KpixCalibrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public KpixCalibrationException(String message) {
        super(message);
    }

    public KpixCalibrationException() {
        super();
    }  
}
