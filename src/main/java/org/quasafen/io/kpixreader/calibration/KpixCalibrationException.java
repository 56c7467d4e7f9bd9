/*
 * Checked exception for calibration failures, with the four standard constructors taking a
 * message, a cause, both or neither.
 */
package org.quasafen.io.kpixreader.calibration;

public class KpixCalibrationException extends Exception
{
    public KpixCalibrationException(Throwable cause)
    {
        super(cause);
    }

    public KpixCalibrationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public KpixCalibrationException(String message)
    {
        super(message);
    }

    public KpixCalibrationException()
    {
    }

}
