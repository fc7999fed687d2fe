package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleValue;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//This is class defines a single "propertyDescriptor".
//A "propertyDescriptor" is comprison of these items...
//1.The type of the property value (defined by the class that uses this property)
//2.The name of property itself (the xml name)
//3.The display name for the property
//4.The arguments used to build the editor for the property
//-
//Properties can have related values that must "change" together (ie: the height/width of an annotation,
//or the stroke width and table shadow size). To allow this, it is possible
//to set a "sibling" descriptor for these properties.
//-
class PPropertyDescriptor {
	
	private static final String copyright = "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
											"US Government Users Restricted Rights -\n" + 
											"Use, duplication or disclosure restricted by GSA ADP Schedule\n" + 
											"Contract with Example Corporation\n";
	
	private Class propertyType=null;
	private Object propertyEditor=null;
	private String propertyName=null;
	private String displayName=null;
	private Object[] args=null;
	private PPropertyDescriptor sibling=null;
	/**
	 * One shared listener is added to every check box, spinner and combo box built by the editors
	 * below, so each one scrolls into view when it gains focus.
	 */
	FocusListener keepVisibleFocusListener=new KeepVisibleFocusListener();
	
	/**
	 * Only JComboBox, Integer, Boolean and Color get an editor, and the match is by exact class,
	 * so subclasses do not match. For any other type the editor stays null: getPropertyValue
	 * returns null, setPropertyValue does nothing and isValueValid returns false. propertyType
	 * must not be null. The layout of args depends on the type; see each editor's getPanel.
	 */
	PPropertyDescriptor(String propertyName,String displayName, Class propertyType,Object[] args){
		this.propertyName=propertyName;
		this.displayName=displayName;
		this.propertyType=propertyType;
		this.args=args;
		if (propertyType.equals(JComboBox.class))
			this.propertyEditor=new ComboBoxPropertyEditor();
		if (propertyType.equals(Integer.class))
			this.propertyEditor=new IntegerPropertyEditor();
		if (propertyType.equals(Boolean.class))
			this.propertyEditor=new BooleanPropertyEditor();
		if (propertyType.equals(Color.class))
			this.propertyEditor=new ColorPropertyEditor();
	}
	
	//The message key of the name shown for the property...
	//-
	public String getDisplayName(){
		return displayName;
	}
	
	//The type of the property value...
	//-
	public Class getPropertyType(){
		return propertyType;
	}
	
	//The editor used to change the property value...
	//-
	public Object getPropertyEditor(){
		return propertyEditor;
	}
	
	//The name of the property itself...
	//-
	public String getPropertyName(){
		return propertyName;
	}

	//Gets the panel to set this proeprty...
	//-
	public JPanel getPanel(){
		String methodName="getPanel";
		Method getPanelMethod=null;
		JPanel panel=null;
		try{
			//Get the panel...
			getPanelMethod=propertyEditor.getClass().getMethod("getPanel",new Class[]{Object[].class});
			panel=(JPanel) getPanelMethod.invoke(propertyEditor,new Object[]{args});
		}catch (SecurityException e){
			// An exception thrown inside the editor's getPanel, such as a ClassCastException from
			// args of the wrong shape, arrives here wrapped in InvocationTargetException.
			ViewerLogger.logError(this, methodName, e);
		} catch (NoSuchMethodException e){
			ViewerLogger.logError(this, methodName, e);
		} catch (IllegalArgumentException e) {
			ViewerLogger.logError(this, methodName, e);
		} catch (IllegalAccessException e) {
			ViewerLogger.logError(this, methodName, e);
		} catch (InvocationTargetException e) {
			ViewerLogger.logError(this, methodName, e);
		}

		// Null when any of the failures above was caught and logged.
		return panel;
	}

	//Gets the value of the property ...
	//-
	public Object getPropertyValue(){
		// Each editor reports its own form: the selected Tuple's propertyValue string, an Integer,
		// a Boolean, or a "#RRGGBB" string for a color. Reading before getPanel has built the
		// editor's component throws NullPointerException.
		Object value=null;
		if (propertyType.equals(JComboBox.class)){
			value=((ComboBoxPropertyEditor)propertyEditor).getValue();
			return value;
		}
		if (propertyType.equals(Integer.class)){
			value=((IntegerPropertyEditor)propertyEditor).getValue();
			return value;
		}
		
		if (propertyType.equals(Boolean.class)){
			value=((BooleanPropertyEditor)propertyEditor).getValue();
			return value;
		}
		
		if (propertyType.equals(Color.class)){
			value=((ColorPropertyEditor)propertyEditor).getValue();
			return value;
		}

		return value;	
	}

	//set the value of the property ...
	//-
	public void setPropertyValue(Object value){

		// The editor's component exists only after getPanel has run. setValue does not refuse
		// every value that isValueValid would, so check that first.
		if (propertyType.equals(JComboBox.class))
			((ComboBoxPropertyEditor)propertyEditor).setValue(value);

		if (propertyType.equals(Integer.class))
			((IntegerPropertyEditor)propertyEditor).setValue(value);
		
		if (propertyType.equals(Boolean.class))
			((BooleanPropertyEditor)propertyEditor).setValue(value);
		
		if (propertyType.equals(Color.class))
			((ColorPropertyEditor)propertyEditor).setValue(value);
	}
	
	//The sibling property is a property that must be transacted with the property
	//value.
	//-
	public PPropertyDescriptor getSibling(){
		return sibling;
	}
	
	//Set the sibling...
	//-
	public void setSibling(PPropertyDescriptor p){
		this.sibling=p;
	}
	
	//Is the value valid?
	//-
	public boolean isValueValid(Object value){
		// The combo box and Integer checks read their limits from args; the Boolean and Color
		// checks need only the value.
		if (propertyType.equals(JComboBox.class))
			return ((ComboBoxPropertyEditor)propertyEditor).isValueValid(value,args);
		if (propertyType.equals(Integer.class))
			return ((IntegerPropertyEditor)propertyEditor).isValueValid(value,args);
		if (propertyType.equals(Boolean.class))
			return ((BooleanPropertyEditor)propertyEditor).isValueValid(value);
		if (propertyType.equals(Color.class))
			return ((ColorPropertyEditor)propertyEditor).isValueValid(value);
		
		return false;	
	}
						
	//A class to describe a property for a drop down list...
	//-
	public static class Tuple {
		/**
		 * propertyValue is what is stored and compared, ignoring case; displayValue is only the
		 * text the combo box shows.
		 */
		String propertyValue=null;
		String displayValue=null;
		Tuple(String propertyValue,String displayValue){
			this.propertyValue=propertyValue;
			this.displayValue=displayValue;
		}
	}

	//A class to edit a color using the standard java color chooser...
	//-
	public class ColorPropertyEditor {
		/**
		 * Both fields are set by getPanel, and the value methods below assume it has run.
		 */
		PColorField colorField=null;
	    JButton changeButton=null;
	    
		
		/**
		 * A mnemonic is applied only when the "<displayName>.mnemonic" message is exactly one
		 * character long; any other length is ignored.
		 */
		private JLabel getLabel(){
			JLabel label=new JLabel(PViewerUtilities.getMessage(displayName));
			String tempMnemonic=PViewerUtilities.getMessage(displayName+".mnemonic");
			if ((tempMnemonic != null) && (tempMnemonic.length()==1)) {
				label.setDisplayedMnemonic(tempMnemonic.charAt(0));
			}
			return label;
		}
		
		private JButton getChangeButton() {
			changeButton=new JButton(PViewerUtilities.getMessage("preference.color.ellipsesButton"));
			// The button shows only an ellipsis text, so its accessible name is set to the
			// property's display name.
			changeButton.getAccessibleContext().setAccessibleName(PViewerUtilities.getMessage(displayName));
			changeButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Window w = SwingUtilities.windowForComponent(changeButton);
						Color selected = colorField.getBackground();
						// The dialog is parented to the button's window and opens on the current
						// swatch color. It returns null on cancel, which leaves the value as it
						// was.
						Color newColor = JColorChooser.showDialog(w,PViewerUtilities.getMessage("preference.color.chooseDialog.title"),selected);
						if (newColor!=null){
							setValue(newColor);
						}
					}
				});
			
			return changeButton;
		}
		
		private PColorField getColorField(Color defaultColor){
			colorField=new PColorField(defaultColor);
			return colorField;
		}
		
		public JPanel getPanel(Object[] args){
			// args[0] is a color string that Color.decode accepts, such as "#FF0000" or
			// "0xFF0000". Anything else throws NumberFormatException, which the outer getPanel
			// logs before returning null.
			Color defaultColor=Color.decode((String)args[0]);
			JPanel mainPanel=new JPanel();
			// One row with as many columns as needed, so the label half and the input half get
			// equal widths.
			mainPanel.setLayout(new GridLayout(1,0,5,5));
			
				JPanel labelPanel=new JPanel();
				labelPanel.setLayout(new FlowLayout(FlowLayout.LEADING,0,0));
				JLabel label=getLabel();
				labelPanel.add(label);
			
				JPanel inputPanel=new JPanel();
				inputPanel.setLayout(new BorderLayout(0,0));
				inputPanel.add(getColorField(defaultColor),BorderLayout.CENTER);
				JButton changeButton=getChangeButton();
				inputPanel.add(changeButton,BorderLayout.LINE_END);
				// The swatch cannot take focus, so the label's mnemonic points at the button
				// instead.
				label.setLabelFor(changeButton);
			
			mainPanel.add(labelPanel);
			mainPanel.add(inputPanel);
			return mainPanel;
		}
		
		//Getting the current value for the color is easy: the value 
		//is the background color of the color field, as a "#RRGGBB" string.
		//-
		public String getValue(){
			Color bg=colorField.getBackground();
			// getRGB is ARGB. PColorField keeps alpha at 255, so the hex string has eight digits,
			// and dropping the first two removes exactly the alpha. Example: red gives 0xFFFF0000,
			// then "FFFF0000", then "#FF0000".
			String hexValue=Integer.toHexString(bg.getRGB()).toUpperCase();
			hexValue="#"+hexValue.substring(2, hexValue.length());
			return hexValue;
		}
		
		//Setting the value: a String is decoded into a color, a Color is used 
		//as is, anything else is taken as an Integer RGB code. The result
		//becomes the background of the color field.
		//-
		public void setValue(Object value){
			// Checked in this order: String, then Color, then an Integer RGB whose top byte is
			// ignored (0x00FF00 is green). Any other type throws ClassCastException, and null
			// throws NullPointerException.
			Color newColor=null;
			if (value instanceof String)
				newColor=Color.decode((String)value);
			else if (value instanceof Color)
				newColor=(Color)value;
			else
				newColor=new Color(((Integer)value).intValue());
			if (newColor!= null)
				colorField.setBackground(newColor);
		}
		
		//[the value is valid if...
		//1. you can decode its string representation into a Color object
		//2. you can cast the Object into a Color].
		//-
		public boolean isValueValid(Object value){
			// Only a Color or a decodable String passes. An Integer is rejected here even though
			// setValue takes one, and so is null.
			if (value instanceof Color)
				return true;
			
			if (value instanceof String){
				try{
					Color.decode((String)value);
					return true;
				}catch (NumberFormatException e){
					return false;
				}
			}else
				return false;
		}
		
	}
	
	//A subclass of JTextField used as a colored box next to the button that
	//displays the standard Java color chooser:
	//--> Make it full opaque and filled in (alpha is dropped).
	//--> Veto its focusability. 
	//-
	private class PColorField extends JTextField {
		public PColorField(Color inputColor) {
			setOpaque(true);
			setBackground(inputColor);
	    }
		
		/**
		 * Null is ignored. The color is rebuilt from red, green and blue only, which forces alpha
		 * to 255; getValue relies on this when it strips the alpha digits.
		 */
		public void setBackground(Color c) {
			if (c == null)
				return;
			Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue());
			super.setBackground(newColor);
		}

		/**
		 * Keeps the swatch out of focus traversal, so Tab moves straight to the change button.
		 */
		public boolean isFocusTraversable() {
			return false;
		}
	}
	
	//A class to implement a boolean property editor using a check box...
	//-
	public class BooleanPropertyEditor {
		JCheckBox checkBox=null;
		
		private JCheckBox getCheckBox(boolean initialValue){
			checkBox=new JCheckBox(PViewerUtilities.getMessage(displayName));
			String tempMnemonic=PViewerUtilities.getMessage(displayName+".mnemonic");
			if ((tempMnemonic != null) && (tempMnemonic.length()==1)) {
				checkBox.setMnemonic(tempMnemonic.charAt(0));
			}
	        checkBox.setSelected(initialValue);
	        checkBox.addFocusListener(keepVisibleFocusListener);
			return checkBox;
		}
		
		//Get the panel needed for get the valye from the user...
		//-
		public JPanel getPanel(Object[] args){
			// args[0] must be a Boolean holding the initial state.
			boolean initialValue=((Boolean)args[0]).booleanValue();
			JPanel panel=new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEADING,0,0));
			panel.add(getCheckBox(initialValue));
			return panel;
		}

		//Get the value from the component...
		//-
		public Boolean getValue(){
			return Boolean.valueOf(checkBox.isSelected());
		}
		
		//Set the value of the component...
		//-
		public void setValue(Object value){
			// A String maps to true only for "true" in any case; every other string, such as
			// "yes", gives false. A type other than String or Boolean throws ClassCastException.
			if(value instanceof String)
				checkBox.setSelected((Boolean.valueOf((String) value)).booleanValue());
			else
				checkBox.setSelected(((Boolean)value).booleanValue());
		}
		
		//Determine if the valye entered by the user can be autoboxed...
		//-
		public boolean isValueValid(Object value){
			// Strings are valid only as "true" or "false" in any case, which are exactly the
			// strings setValue parses as intended.
			if(value instanceof String){
				String s=(String)value;
				if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
					return true;
				else 
					return false;
			}else if(value instanceof Boolean)
				return true;
			else 
				return false;
		}
	  }
	
	
	//This class implements a spinner for editing numeric values...
	//- 
	public class IntegerPropertyEditor {
		NumericSpinner spinner=null;
		
		//This is the UI used to constrain a user to edit a number within
		//a range...
		//-
		public NumericSpinner getSpinner(int initialValue, int minValue, int maxValue,int stepSize){
			// SpinnerNumberModel throws IllegalArgumentException unless minValue <= initialValue
			// <= maxValue.
			SpinnerModel numberModel = new SpinnerNumberModel(initialValue, minValue, maxValue, stepSize);
			
			spinner=new NumericSpinner(numberModel);
			spinner.getAccessibleContext().setAccessibleName(PViewerUtilities.getMessage(displayName));
		    spinner.addFocusListener(keepVisibleFocusListener);
			return spinner;
		}
		
		
		private JLabel getLabel(){
			JLabel label=new JLabel(PViewerUtilities.getMessage(displayName));
			String tempMnemonic=PViewerUtilities.getMessage(displayName+".mnemonic");
			if ((tempMnemonic != null) && (tempMnemonic.length()==1)) {
				label.setDisplayedMnemonic(tempMnemonic.charAt(0));
			}
			return label;
		}
		
		//Get the panel needed for get the valye from the user...
		//-
		public JPanel getPanel(Object[] args){
			
			// args holds four Integers in this order: initial, minimum, maximum, step, for example
			// {5, 1, 10, 1}.
			int initialValue=((Integer)args[0]).intValue();
			int minValue=((Integer)args[1]).intValue();
			int maxValue=((Integer)args[2]).intValue();
			int stepSize=((Integer)args[3]).intValue();
					
			
			//Add the field...
			JPanel panel=new JPanel();
			// Two columns with rows as needed: the label on the left and the spinner on the right.
			panel.setLayout(new GridLayout(0,2,5,5));
			
			//Add the label...
			JLabel label=getLabel();
			panel.add(label);
			
			//Add the spinner...
			NumericSpinner spinner=getSpinner(initialValue, minValue, maxValue,stepSize);
			panel.add(spinner);
			
			//Set the abcessibility related things... this is so that the 
			//spinner properties of the control are communication to the
			//screen reader...
			spinner.setAccessibility(label,panel);
			
			return panel;
		}
	
		
		//Get the value from the component...
		//-
		public Integer getValue(){
			return (Integer)spinner.getValue();
		}
		
		
		//Set the value of the component...
		//-
		public void setValue(Object value){
			// A String is parsed, and a non-numeric one throws NumberFormatException. The model
			// does not clamp the value to its range, so call isValueValid first.
			if(value instanceof String)
				spinner.setValue(Integer.valueOf((String)value));
			else
				spinner.setValue(value);
		}

		/**
		 * Bounds are inclusive and come from args[1] and args[2]. Example with 1..10: "10" and 10
		 * are valid, while "11", 0, "abc", null and other types are not.
		 */
		public boolean isValueValid(Object value,Object[] args){
			int minValue=((Integer)args[1]).intValue();
			int maxValue=((Integer)args[2]).intValue();
			int intValue=0;
			
			//If its a string, it should be parseable...
			if (value instanceof String){
				try{
					intValue=( Integer.valueOf((String)value)).intValue();
					if (intValue>maxValue || intValue<minValue)
						return false;
					else
						 return true;
				}catch (NumberFormatException e){
					return false;
				}
			}
			
			// if its an int, it should be within range
			if (value instanceof Integer){
				intValue=((Integer)value).intValue();
				if (intValue>maxValue || intValue<minValue)
					return false;
				else
					 return true;
			}
					
			return false;
		}
	
	}
	
	//This is the UI used to constrain a user to pick from a
	//drop down list of constant values...
	//-
	public class ComboBoxPropertyEditor {
		JComboBox comboBox=null;
		
		private JComboBox getComboBox(Object[] values, String initialValue){
			// Every entry in values must be a Tuple. JComboBox selects the first item by default,
			// and the loop moves the selection to a Tuple whose propertyValue equals initialValue,
			// ignoring case. If several match, the last one wins.
			comboBox=new JComboBox(values);
			comboBox.setRenderer(new MyComboBoxRenderer());
			for (int i=0; i< values.length; i++){
				Tuple tuple=(Tuple)values[i];
				if (tuple.propertyValue.equalsIgnoreCase(initialValue)){
			        comboBox.setSelectedItem(values[i]);
			    }
			}
			comboBox.addFocusListener(keepVisibleFocusListener);
			return comboBox;
		}
		
		private JLabel getLabel(){
			JLabel label=new JLabel(PViewerUtilities.getMessage(displayName));
			String tempMnemonic=PViewerUtilities.getMessage(displayName+".mnemonic");
			if ((tempMnemonic != null) && (tempMnemonic.length()==1)) {
				label.setDisplayedMnemonic(tempMnemonic.charAt(0));
			}
			return label;
		}
		
		//Get the panel needed for get the valye from the user...
		//-
		public JPanel getPanel(Object[] args){
			
			// args[0] is the Tuple array and args[1] is the initial propertyValue string.
			Object[] values=(Object[])args[0];
			String initialValue=(String)args[1];
			
			//The panel to hold the stuff....
			//-
			JPanel panel=new JPanel();
			panel.setLayout(new GridLayout(1,2,5,5));
			
			//Add the label...
			JLabel label=getLabel();
			panel.add(label);
			
			//Add the combo box...
			panel.add(getComboBox(values, initialValue));
			label.setLabelFor(comboBox);
			return panel;
		}
	
		
		//Get the value from the component...
		//-
		public String getValue(){
			// getSelectedItem returns null when the list is empty, which makes this line throw
			// NullPointerException; the list needs at least one Tuple.
			Tuple value=(Tuple)comboBox.getSelectedItem();
			return value.propertyValue;
		}
		
		
		//Set the value of the component...
		//-
		public void setValue(Object value){
			// Matching ignores case. A value that matches nothing, or null, leaves the selection
			// unchanged, and a value that is not a String throws ClassCastException.
			int i;
			ListModel dataModel = comboBox.getModel();
			int dataModelSize = dataModel.getSize();
			for (i = 0; i < dataModelSize; i++){
				Tuple v=((Tuple)(dataModel.getElementAt(i)));
				if (((v.propertyValue).equalsIgnoreCase((String)value))){
						comboBox.setSelectedIndex(i);
				}
			}
		}

		public boolean isValueValid(Object value,Object[] args){
			int i;
			String aValidValue;
			// Checks against args[0], the same Tuple array the combo box was built from, not
			// against the live model. value must be a String; null throws NullPointerException.
			Object[] validValues=(Object[])args[0];
			
			for (i = 0; i < validValues.length; i++){
				Tuple v=((Tuple) validValues[i]);
				aValidValue=v.propertyValue;
				if (((String)value).equalsIgnoreCase(aValidValue))
					return true;
			}
			return false;
			}
	
	}

	//Render the combo box entries properly if they happen to be a property descriptor tuple...
	//-
	public class MyComboBoxRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(
	                JList list, Object value, int index,
	                boolean isSelected, boolean cellHasFocus){
				
	            super.getListCellRendererComponent(list, value,
	                                               index, isSelected,
	                                               cellHasFocus);
	            // The superclass call sets colors and borders, and only the text is replaced here.
	            // A null value is the empty-selection cell; any other value must be a Tuple.
	            if (value != null){
	            	Tuple tuple=(Tuple)value;
	            	setText( tuple.displayValue);
	            }return this;
	        }
	}
	
	//This is a class that adds "accessibility" to a JSpinner...
	//-
	public class NumericSpinner extends JSpinner implements Accessible{
		public NumericSpinner(SpinnerModel model){
			super(model);
		}
	
		/**
		 * accessibleContext is JComponent's cached field. Creating the custom context on first
		 * request means every later caller, including the name set in getSpinner, works with
		 * AccessibleJSpinner.
		 */
		public AccessibleContext getAccessibleContext() {
			if (accessibleContext == null) {
				accessibleContext = new AccessibleJSpinner();
			}
			return accessibleContext;
		
		}
		
		//Chaining of the accessible objects is required...
		//-
		public void setAccessibility(JLabel label, JPanel panel){
			// JSpinner builds a NumberEditor for a SpinnerNumberModel, so this cast holds only
			// while the model stays a SpinnerNumberModel.
			NumberEditor ne =(NumberEditor) getEditor();
			// The inner text field and the spinner both report the panel as their accessible
			// parent, and the label's mnemonic focuses the text field that takes the typing.
			ne.getTextField().getAccessibleContext().setAccessibleParent(panel);
			getAccessibleContext().setAccessibleParent(panel);
			label.setLabelFor(ne.getTextField());
		}
	
		//Implements a complex JCompnent...
		//-
		protected class AccessibleJSpinner extends AccessibleJComponent implements
			AccessibleValue, ChangeListener{
			
			private Object oldModelValue=null;
	
			protected AccessibleJSpinner() {
				super();
					// The starting value is captured here so that the first change event reports a
					// real old value.
					oldModelValue = getModel().getValue();
					NumericSpinner.this.addChangeListener(this);
}
			
			//The role that this component plays withing the access through UI...
			//-
			public AccessibleRole getAccessibleRole() {
				return AccessibleRole.SPIN_BOX;
			}
			
			
			/**
			 * The name is mirrored onto the editor's text field, which is what holds focus. The
			 * text field gets the display-name message, not the name passed in.
			 */
			public void setAccessibleName(String name){
				super.setAccessibleName(name);
				((NumberEditor)getEditor()).getTextField().getAccessibleContext().setAccessibleName(PViewerUtilities.getMessage(displayName));
			}
			
			//The access value is the actual thing being "edited" by the control...
			//-
			public AccessibleValue getAccessibleValue(){
				return this;
			}
			
			//Get the current value...
			//-
			public Number getCurrentAccessibleValue() {
				Object value = getModel().getValue();
				if (value instanceof Number) {
					return (Number) value;
				}
				return null;
				}
			
			
			//Return whether it was set...
			//-
			public boolean setCurrentAccessibleValue(Number n) {
				// Only an Integer is accepted, matching the int-based model; any other Number
				// returns false and changes nothing.
				if (n instanceof Integer) {
					((SpinnerNumberModel)getModel()).setValue(n);
					return true;
				} else {
					return false;
				}
			}
			
			//The minimum value as a number...
			//-
			public Number getMinimumAccessibleValue() {
				Comparable c = ((SpinnerNumberModel)getModel()).getMinimum();
				return (Number) c;
			}
			
			//The maximum value as a number...
			//-
			public Number getMaximumAccessibleValue() {
				Comparable c = ((SpinnerNumberModel)getModel()).getMaximum();
				return (Number) c;
			}
			
			//Since *this* isn't the model, it needs to fire a notification of a change when
			//the model changes...
			//-
			public void stateChanged(ChangeEvent e) {
				// A null event throws NullPointerException before anything is fired.
				if (e == null) {
					throw new NullPointerException();
				}
				Object newModelValue = getModel().getValue();
				firePropertyChange(AccessibleContext.ACCESSIBLE_VALUE_PROPERTY,
								   oldModelValue,
								   newModelValue);
				// Storing the new value lets the next event report it as the old one.
				oldModelValue = newModelValue;
			}
	
		}
	
	}
	
	/**
	 * Scrolls the focused control into view when the form sits in a scroll pane. getBounds is in
	 * the parent's coordinates, which is what the parent's scrollRectToVisible expects. The parent
	 * must be a JComponent, or the cast throws.
	 */
	private class KeepVisibleFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			JComponent c = (JComponent)e.getComponent();
			JComponent parent = (JComponent)c.getParent();
			parent.scrollRectToVisible(c.getBounds());
		}
	}

}
