/*
 * Displays the record loop's most recent record in a panel whose CardLayout switches between a
 * placeholder label, a read-only pretty-printed XML text pane and a table of samples. When the
 * panel is added to a displayed hierarchy it renders the current last record and registers as a
 * loop listener, and on removal it unregisters, so updates arrive only while it is shown. On each
 * suspend or reset the last record is rendered again. A title derived from the record is pushed to
 * the page context, which may be attached before or after the first render.
 */
package org.quasafen.io.kpixreader.jas;

import java.awt.CardLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import org.freehep.application.mdi.PageContext;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.LoopListener;
import org.freehep.record.loop.RecordLoop;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixXMLRecord;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class EventBrowser extends JPanel implements LoopListener {
    private static final String TEXT_PANEL = "Text Panel";
    private static final String TABLE_PANEL = "Table Panel";
    private static final String EMPTY_PANEL = "Empty Panel";

    private final RecordLoop theLoop;
    private final JTextPane textPanel;
    private final JTable tablePanel;
    private PageContext page;
    /**
     * Last computed title, kept so that setPage can apply it when the page context is attached
     * after a record has already been shown.
     */
    private String title;

    /**
     * Each card is registered under its string key; the label, added first, is the card CardLayout
     * shows until setEvent switches it.
     */
    EventBrowser(RecordLoop loop) {
        super(new CardLayout());
        theLoop = loop;

        JLabel noEventPanel = new JLabel("No current event");
        noEventPanel.setHorizontalAlignment(SwingConstants.CENTER);
        noEventPanel.setHorizontalTextPosition(SwingConstants.CENTER);
        add(noEventPanel, EMPTY_PANEL);

        textPanel = new JTextPane();
        textPanel.setEditable(false);
        add(new JScrollPane(textPanel), TEXT_PANEL);

        tablePanel = new JTable();
        add(new JScrollPane(tablePanel), TABLE_PANEL);
    }

    @Override
    public void process(LoopEvent event) {
        // Only SUSPEND and RESET refresh the view, so the display stays put while the loop is
        // running and other event types are ignored.
        switch (event.getEventType()) {
        case SUSPEND:
        case RESET:
            setEvent(theLoop.getLastRecord());
            break;
        }
    }

    /**
     * Gets a DOM Level 3 Load and Save implementation from the registry and serializes the
     * document with pretty printing and without an XML declaration; any failure in setup or
     * writing is rethrown unchecked.
     */
    private String prettyFormat(Document document) {
        try {
            // common initiation of DOM3 classes
            DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
            DOMImplementationLS impl = (DOMImplementationLS)registry.getDOMImplementation("LS");
            LSSerializer writer = impl.createLSSerializer();

            // setParameter throws DOMException when the implementation does not support a
            // parameter; it is swallowed so serialization still proceeds with the defaults.
            try {
                //pretty print option
                writer.getDomConfig().setParameter("format-pretty-print", true);
                writer.getDomConfig().setParameter("xml-declaration", false);
            } catch (DOMException x) {
            }
            return writer.writeToString(document);
        } catch (Exception ex) {
            throw new RuntimeException("Error formating XML", ex);
        }
    }

    /**
     * Chooses the card by the record's runtime type; null or any other type falls through to the
     * placeholder card.
     */
    private void setEvent(Object currentRecord) {
        CardLayout cardLayout = (CardLayout) getLayout();
        if (currentRecord instanceof KpixXMLRecord) {
            textPanel.setText(prettyFormat(((KpixXMLRecord)currentRecord).getParsedXML()));
            // Moves the caret to the start so the scroll pane shows the top of the document rather
            // than where setText left it.
            textPanel.setCaretPosition(0);
            title = "KPiX " + ((KpixXMLRecord) currentRecord).getRecordType().toString() + " Record";
            cardLayout.show(this, TEXT_PANEL);
        } else if (currentRecord instanceof KpixDataRecord) {
            tablePanel.setModel(new KpixEventTable((KpixDataRecord)currentRecord));
            cardLayout.show(this, TABLE_PANEL);
            title = "KPiX Event " + ((KpixDataRecord)currentRecord).getEventNumber();
        } else {
            title = "No KPiX Event";
            cardLayout.show(this, EMPTY_PANEL);
        }
        if (page != null && title != null)
            page.setTitle(title);
        revalidate();
    }

    void setPage(PageContext page) {
        this.page = page;
        if (page != null && title != null) {
            page.setTitle(title);
        }
    }

    @Override
    public void addNotify() {
        // Renders the current record before registering, so the panel shows content at once
        // instead of waiting for the next suspend or reset.
        setEvent(theLoop.getLastRecord());
        theLoop.addLoopListener(this);
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        theLoop.removeLoopListener(this);
    }

}
