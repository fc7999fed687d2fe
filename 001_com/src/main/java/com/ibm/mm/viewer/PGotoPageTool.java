/*
 * Shows the viewer's current page in a toolbar text field and lets the user type a page number to
 * jump to. The constructor registers listeners for state changes, document selection, closing and
 * opening on the viewer, and each of them calls updateText to refresh the field's text and enabled
 * state. When the field loses focus, its text is parsed and sent to the viewer as the new page,
 * and then updateText rewrites the field. Unmodified Right and Left arrow keys move focus out of
 * the tool.
 */
package com.ibm.mm.viewer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

class PGotoPageTool extends JPanel
{
    private CMBGenericDocViewer gdv;
    /**
     * The preferred width is one pixel more than the field computes for its 8 columns.
     */
    private JTextField gotoPageTextField = new JTextField()
    {
        public Dimension getPreferredSize()
        {
            Dimension d = super.getPreferredSize();
            d.width++;
            return d;
        }
    };

    public PGotoPageTool(CMBGenericDocViewer gdv)
    {
        super(new GridBagLayout());

        this.gdv = gdv;

        add(gotoPageTextField);

        gotoPageTextField.setEnabled( false );
        gotoPageTextField.setColumns(8);
        gotoPageTextField.addFocusListener( new GotoPageFocusListener());
        gotoPageTextField.addKeyListener( new GotoPageKeyListener());

        // Focus given to the panel is passed on to the text field, so keyboard traversal onto the
        // tool lands in the field.
        addFocusListener( new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                gotoPageTextField.requestFocus();
            }
        });

        gdv.addDocStateChangedListener( new GotoPageDocStateChangedListener());
        gdv.addDocSelectedListener( new GotoPageDocSelectedListener());
        gdv.addDocClosedListener( new GotoPageDocClosedListener());
        gdv.addDocOpenedListener( new GotoPageDocOpenedListener());

        updateText();
    }

    private class GotoPageDocStateChangedListener implements CMBGenericDocStateChangedListener
    {
        public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
        {
            // Change type 9 is the only state change that does not refresh the field; every other
            // type does.
            if (evt.getChangeType() != 9)
            {
                updateText();
            }
        }
    }

    private class GotoPageDocSelectedListener implements CMBGenericDocSelectedListener
    {
        public void genericDocSelected(CMBGenericDocSelectedEvent evt)
        {
            updateText();
        }
    }

    private class GotoPageDocClosedListener implements CMBGenericDocClosedListener
    {
        public void genericDocClosed(CMBGenericDocClosedEvent evt)
        {
            updateText();
        }
    }

    private class GotoPageDocOpenedListener implements CMBGenericDocOpenedListener
    {
        public void genericDocOpened(CMBGenericDocOpenedEvent evt)
        {
            updateText();
        }
    }

    private class GotoPageKeyListener extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            // Only arrow keys without modifiers leave the field. Right moves to the component
            // after the text field, and Left moves to the component before the whole panel, using
            // the focus cycle root's traversal policy.
            if (e.getModifiers() == 0)
            {
                if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                {
                    Container c = getFocusCycleRootAncestor();
                    c.getFocusTraversalPolicy().getComponentAfter(c, gotoPageTextField).requestFocus();
                }
                else if (e.getKeyCode() == KeyEvent.VK_LEFT)
                {
                    Container c = getFocusCycleRootAncestor();
                    c.getFocusTraversalPolicy().getComponentBefore(c, PGotoPageTool.this).requestFocus();
                }
            }
        }
    }


    private class GotoPageFocusListener implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
            gotoPageTextField.selectAll();
        }

        public void focusLost(FocusEvent e)
        {
            try
            {
                String text = gotoPageTextField.getText();

                // Non-numeric or empty text throws NumberFormatException, which the catch below
                // swallows, so the page is left unchanged.
                int pageNumber = Integer.parseInt(text);

                // Clamping happens only when the count is known and positive: with 12 pages,
                // typing 40 goes to page 12. Numbers below 1 are passed on unchanged.
                if (gdv.isPageCountDetermined() &&
                        gdv.getPageCount() > 0 && pageNumber > gdv.getPageCount())
                {
                    pageNumber = gdv.getPageCount();
                }

                gdv.setCurrentPageNumber( pageNumber );
            }
            catch (Exception ex)
            {
                // do nothing
            }
            // Runs after both success and failure, so the field always ends up showing the
            // viewer's actual page.
            updateText();
        }
    }


    private void updateText()
    {
        if (gdv.getSelectedDocument() == null)
        {
            gotoPageTextField.setText("");
            gotoPageTextField.setEnabled(false);
            return;
        }

        gotoPageTextField.setEnabled(true);

        int pageNumber = gdv.getCurrentPageNumber();

        // A known page count is formatted with the "goto_page.text" message from page and count;
        // otherwise only the page number is shown.
        if (gdv.isPageCountDetermined())
        {
            int pageCount = gdv.getPageCount();

            gotoPageTextField.setText( PViewerUtilities.getMessage(
                                           "goto_page.text",
                                           new Object [] { new Integer(pageNumber),
                                                           new Integer(pageCount) }));
        }
        else
        {
            gotoPageTextField.setText(Integer.toString(pageNumber));
        }
    }
}
