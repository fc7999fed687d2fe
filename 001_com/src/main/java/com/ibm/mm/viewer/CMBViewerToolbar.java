package com.ibm.mm.viewer;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Simple interface for a customizable document toolbar. 
 */
public class CMBViewerToolbar extends JToolBar
    implements PropertyChangeListener, CMBViewerConstants
{

    /**
     * The toolbar sits at the north edge unless setPosition changes it.
     */
    private String position = BorderLayout.NORTH;
    private int order; // optional content order, etc.

    protected CMBGenericDocViewer viewer = null;
    /**
     * Both tables are keyed by action command and are kept in step by addActionComponent and
     * removeActionComponent.
     */
    private Hashtable actionComponents;
    private Hashtable actions;  

    /**
     * Constructs a new toolbar.
     */
    public CMBViewerToolbar( CMBGenericDocViewer viewer)
    {
        this.viewer = viewer;
        actionComponents = new Hashtable();
        actions = new Hashtable();
        setFloatable(true);
        setRollover(true);
        // Must run before any buttons are added. It makes the whole toolbar act as a single tab
        // stop.
        overrideFocusHandling();
        setDoubleBuffered(true);
    }

    /**
     * Sets position.
     */
    void setPosition(String pos)
    {
        this.position = pos;
    }

    /**
     * Gets position.
     */
    String getPosition()
    {
        return this.position;
    }

    /**
     * Sets order.
     */
    void setOrder(int order)
    {
        this.order = order;
    }

    /**
     * Gets order.
     */
    int getOrder()
    {
        return this.order;
    }

    private void overrideFocusHandling()
    {
        // Tab and shift-tab move focus past the last or before the first
        // toolbar component instead of traversing within the toolbar.
        Set ON = new HashSet();
        // Empty traversal key sets keep the focus manager from handling Tab itself, so the Tab
        // bindings below receive it.
        this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, ON);
        Set OFF = new HashSet();
        this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, OFF);

        // These bindings apply while any toolbar component has focus, not only while the toolbar
        // itself has it.
        InputMap focusInputMap = this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap focusActionMap = this.getActionMap();

        Action tabAction = new AbstractAction("tab")
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Focus moves on from the last component, whichever button has focus, so Tab
                // leaves the toolbar. The toolbar must hold at least one component.
                getComponent(getComponentCount() - 1).transferFocus();
            }
        };

        focusInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tab");
        focusInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK), "tab");
        focusActionMap.put("tab", tabAction);

        Action backtabAction = new AbstractAction("backtab")
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Moves backward from the first component, so Shift+Tab leaves the toolbar in the
                // other direction.
                getComponent(0).transferFocusBackward();
            }
        };

        focusInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "backtab");
        // The masks occupy distinct bits, so adding them gives the same value as combining them
        // with a bitwise OR.
        focusInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK + InputEvent.CTRL_DOWN_MASK), "backtab");
        focusActionMap.put("backtab", backtabAction);
    }

    /**
     * Overrides 'JButton' to provide name/description.
     */
    class PButton extends JButton implements Accessible
    {
        public PButton(Action a)
        {
            super(a);
        }

        /**
         * The accessible context is created on first request and reused after that.
         */
        public AccessibleContext getAccessibleContext()
        {
            if (accessibleContext == null)
                accessibleContext = new AccessiblePButton();
            return accessibleContext;
        }

        protected class AccessiblePButton extends AccessibleJButton
        {
            protected AccessiblePButton()
            {
                super();
            }

            public String getAccessibleName()
            {
                // The buttons show no text, so screen readers take the name from the action's
                // short description.
                if (PButton.this.getAction() != null)
                {
                    return (String) PButton.this.getAction().getValue(Action.SHORT_DESCRIPTION);
                }
                else
                {
                    return super.getAccessibleName();
                } // end else
            } // end method

            public String getAccessibleDescription()
            {
                if (PButton.this.getAction() != null)
                {
                    return (String) PButton.this.getAction().getValue(Action.LONG_DESCRIPTION);
                }
                else
                {
                    return super.getAccessibleDescription();
                } // end else
            } // end method
        } // end AccessiblePButton
    } // end PButton

    /**
     * Adds a component based on an action to the toolbar.
     */
    public void addActionComponent(Action action)
    {
        JButton button = new PButton(action);
        addActionComponent(action, button);
    }

    /**
     * Adds respective action (based on component) to the toolbar.
     */
    void addActionComponent(AbstractButton button)
    {
        // The button must carry an action, because the action is used without a null check.
        Action action = button.getAction();
        addActionComponent(action, button);
    }

    /**
     * Adds an action and its associated component to the toolbar.
     */
    public void addActionComponent(Action action, JComponent comp)
    {
        // The component is added first, then stripped to an icon, given its action command and
        // named for accessibility.
        add(comp);
        String actionCommand = (String) action.getValue(Action.ACTION_COMMAND_KEY);
        if (comp instanceof AbstractButton)
        {
            setIcons((AbstractButton) comp);
        }
        if (comp instanceof AbstractButton)
        {
            ((AbstractButton) comp).setActionCommand(actionCommand);
        }
        comp.getAccessibleContext().setAccessibleName((String) action.getValue(Action.SHORT_DESCRIPTION));
        // Only actions that have a command are recorded. If a command is added twice, the tables
        // keep the newer entry, but the older component stays on the toolbar.
        if (actionCommand != null)
        {
            actions.put(actionCommand, action);
            actionComponents.put(actionCommand, comp);
        }
        // Wrap the border so that the focus rectangle is painted
        // on the Windows look and feel.
        comp.setBorder(new FocusDrawingBorder(comp.getBorder()));
    }

    /**
     * Border that wraps a toolbar button's border and draws a focus
     * rectangle under the Windows look and feel.
     */
    private class FocusDrawingBorder implements Border
    {
        Border originalBorder;

        public FocusDrawingBorder(Border originalBorder)
        {
            super();
            // Preferred:
            // 1) use original border if it exists
            // 2) use toolbar rollover border from the look and feel
            // 3) default to an empty 3-pixel border

            if (originalBorder == null)
            {
                // Fallback order: the component's own border, then the look and feel's rollover
                // border, then an empty 3-pixel border.
                Border border = UIManager.getBorder("ToolBar.rolloverBorder");
                if (border == null)
                {
                    border = BorderFactory.createEmptyBorder(3, 3, 3, 3);
                }
                this.originalBorder = border;
            }
            else
            {
                this.originalBorder = originalBorder;
            }
        } // end constructor

        /*
         * Returns the insets of the wrapped border.
         */
        public Insets getBorderInsets(Component c)
        {
            if (originalBorder == null)
                return new Insets(0, 0, 0, 0);
            else
                return originalBorder.getBorderInsets(c);
        } // end method

        /*
         * Returns whether or not the wrapped border is opaque.
         */
        public boolean isBorderOpaque()
        {
            return originalBorder.isBorderOpaque();
        } // end method

        /*
         * Paints the wrapped border if the component is a button. When using
         * the Windows LAF it also draws the focus rect if the component
         * has focus.
         */
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            // Only buttons get the wrapped border painted; other components keep just the focus
            // rectangle.
            if ((originalBorder != null) && (c instanceof AbstractButton))
            {
                originalBorder.paintBorder(c, g, x, y, width, height);
            } // end if

            if (UIManager.getLookAndFeel() instanceof WindowsLookAndFeel && c.hasFocus())
            {
                Graphics2D g2d = (Graphics2D) g;
                Color old = g2d.getColor();
                Color focusColor = UIManager.getColor("Button.focus");

                g2d.setColor(focusColor);

                Stroke oldStroke = g2d.getStroke();
                // A dotted 1-pixel line, one pixel on and one off.
                g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.f, new float[]
                    {1.f,1.f}, 0.f));
                // Draws relative to the component and ignores x and y. For example, a 24×24 button
                // gets a rectangle from (1,1) that is 21 pixels wide and 21 high, covering pixels
                // 1 to 22.
                g2d.drawRect(1, 1, c.getWidth() - 3, c.getHeight() - 3);
                // Restores the colour and stroke so later painting on the same Graphics is
                // unchanged.
                g2d.setColor(old);
                g2d.setStroke(oldStroke);
            } // end if
        } // end method
    } // end FocusDrawingBorder

    /**
     * Clears the margin and text of the toolbar buttons.
     */
    private void setIcons(AbstractButton toolButton)
    {
        // Toolbar buttons are icon-only, with no margin.
        toolButton.setMargin(new Insets(0, 0, 0, 0));
        toolButton.setText("");
    }

    /**
     * Removes a toolbar component by its name.
     */
    public void removeActionComponent(String name)
    {
        // Removes the entry from both tables and the component from the toolbar.
        Component tool = (Component) actionComponents.remove(name);
        actions.remove(name);
        remove(tool);
    }

    /**
     * @param name Gets toolbar item by name.
     */
    public Component getComponent(String name)
    {
        // Looks up by action command, not by component name. Returns null if no component is
        // registered under that command.
        return (Component) actionComponents.get(name);
    }

    /**
     * @param name Gets action by name.
     */
    public Action getAction(String name)
    {
       return (Action) actions.get(name);
    }

    /**
     * @return List of toolbar items.
     */
    public Component[] getComponents()
    {
        return super.getComponents();
    }

    /**
     * @return List of actions associated with toolbar.
     */
    public Action[] getActions()
    {
        // The order follows the Hashtable, not the order of the buttons on the toolbar.
        return (Action[]) actions.values().toArray(new Action[actions.size()]);
    }

    /**
     * Disposes the toolbar's actions and releases its tables.
     */
    void dispose()
    {
        Enumeration acts = actions.elements();
        while (acts.hasMoreElements())
        {
            // Every stored action must be a CMBViewerAction, or this cast throws.
            CMBViewerAction act = (CMBViewerAction) acts.nextElement();
            act.dispose();
            act = null;
        }
        actions.clear();
        actionComponents.clear();
        // The tables are set to null, so the toolbar must not be used after dispose.
        actions = null;
        actionComponents = null;
    } // end dispose

    // *********************** Listeners ********************

    /**
     * Clears the button text when an action's name changes and its
     * button has an icon.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        Object source = e.getSource();
        String cmd = null;
        if (source instanceof AbstractAction)
        {
            cmd = (String) ((AbstractAction) source).getValue(Action.ACTION_COMMAND_KEY);
        }

        String propertyName = e.getPropertyName();
        // Changing an action's name resets its button text. Clearing it again keeps icon buttons
        // text-free. The action must be registered here under its command.
        if (propertyName.equals(Action.NAME))
        {
            AbstractButton btn = (AbstractButton) getComponent(cmd);
            if (btn.getIcon() != null)
            {
                btn.setText("");
            }
        }
    }
}
