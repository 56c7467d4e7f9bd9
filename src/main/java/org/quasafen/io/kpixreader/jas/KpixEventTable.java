/*
 * Read-only Swing table model that gives one row per sample of a data record and ten fixed
 * columns. The column names, the column classes and the cases in getValueAt are parallel by column
 * index, so they must be changed together. The sample list reference is taken once in the
 * constructor.
 */
package org.quasafen.io.kpixreader.jas;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;

class KpixEventTable extends AbstractTableModel {
    private final KpixDataRecord record;
    private final List<KpixSample> samples;
    /**
     * Entry i names column i and must line up with columnClass[i] and case i of getValueAt.
     */
    private String[] columnName = {
            "Type",
            "Chip",
            "Channel",
            "Bucket",
            "Time",
            "ADC",
            "ADC Range",
            "Trigger Source",
            "Bad Event",
            "Empty Event"
    };
    /**
     * JTable uses these classes to pick renderers, for example a checkbox for the Boolean columns,
     * so each accessor in getValueAt must return a value of the declared type.
     */
    @SuppressWarnings("rawtypes")
    private Class[] columnClass = {
            String.class,
            Integer.class,
            Integer.class,
            Integer.class,
            Integer.class,
            Integer.class,
            String.class,
            String.class,
            Boolean.class,
            Boolean.class
    };

    public KpixEventTable(KpixDataRecord record) {
        this.record = record;
        this.samples = record.getSamples();
    }

    @Override
    public int getRowCount() {
        return samples.size();
    }

    @Override
    public int getColumnCount() {
        return columnName.length;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnClass[columnIndex];
    }

    @Override
    public String getColumnName(int column) {
        return columnName[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // List.get throws IndexOutOfBoundsException for a row outside 0 to getRowCount minus one.
        KpixSample sample = samples.get(rowIndex);
        switch (columnIndex) {
        case 0: return sample.getType();
        // The Chip column is filled from the sample's address.
        case 1: return sample.getAddress();
        case 2: return sample.getChannel();
        case 3: return sample.getBucket();
        case 4: return sample.getTime();
        case 5: return sample.getAdc();
        case 6: return sample.getAdcRange();
        case 7: return sample.getTriggerSource();
        case 8: return sample.isBadEvent();
        case 9: return sample.isEmpty();

        // Column indexes outside 0 to 9 yield null rather than throwing.
        default:
            return null;
        }
    }

}
