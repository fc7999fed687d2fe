/*
 * Shows modal error dialogs built on a word-wrapping JOptionPane. Each static helper finds the
 * window that holds the given component, makes a MessageDialog owned by it, sets the text, packs
 * it, centres it on the component and shows it. The JSON variant turns an "errors" array in a
 * server response into lines of text and shows them below the main message. The dialog hides
 * itself when the option pane reports that the user chose a value.
 */
package com.ibm.ecm.applets;

import com.ibm.ecm.util.JSONUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MessageDialog extends JDialog {
	private static final String ERRORS = "errors";
	private static final String GLOBALS = "globals";
	private static final String GLOBALS_ID = "globals_id";
	/**
	 * Only the first field, "number", decides whether an error object takes this form; all three
	 * fields are printed when present.
	 */
	private static final String[] NEXUS_ERROR_FIELDS = {"number", "explanation", "userResponse"};

	public static void showErrorDialog(Component parentComponent,
			String title, String message) {
		// create a message dialog for the parent window
		MessageDialog messageDialog;
		// The owner window picks the constructor; any window that is not a Frame is cast to
		// Dialog.
		Window window = SwingUtilities.windowForComponent(parentComponent);
		if (window instanceof Frame) {
			messageDialog = new MessageDialog((Frame) window, title);
		} else {
			messageDialog = new MessageDialog((Dialog) window, title);
		}
		// set the message
		messageDialog.setMessage(JOptionPane.ERROR_MESSAGE, message);
		// show the dialog
		messageDialog.pack();
		messageDialog.setLocationRelativeTo(parentComponent);
		// show() on a modal dialog blocks the caller until the dialog is closed.
		messageDialog.show();
	}

	public static void showErrorDialog(Component parentComponent,
			String title, String message, String detailedMessage) {
		// create a message dialog for the parent window
		MessageDialog messageDialog;
		Window window = SwingUtilities.windowForComponent(parentComponent);
		if (window instanceof Frame) {
			messageDialog = new MessageDialog((Frame) window, title);
		} else {
			messageDialog = new MessageDialog((Dialog) window, title);
		}
		// set the message
		messageDialog.setMessage(JOptionPane.ERROR_MESSAGE, message + "\n\n" + detailedMessage);
		// show the dialog
		messageDialog.pack();
		messageDialog.setLocationRelativeTo(parentComponent);
		messageDialog.show();
	}

	public static void showErrorDialog(Component parentComponent,
			String title, String message, JSONObject jsonResponseObject) {
		String methodName = "showErrorDialog";
		// Falls back to the plain message when the response has no "errors" key or the array
		// cannot be read.
		if (jsonResponseObject.containsKey(ERRORS)) {
			// get the Nexus errors array
			JSONArray jsonErrors = JSONUtil.getArray(jsonResponseObject, ERRORS);
			if (jsonErrors != null) {
				String errorStrings = "";
				if (jsonErrors != null) {
					for (int i = 0; i < jsonErrors.size(); i++) {
						try {
							Object jsonError = jsonErrors.get(i);
							// String entries are parsed as JSON; if parsing fails, the error is
							// logged and the raw string is shown by the last branch.
							if ( jsonError instanceof String ) {
								try {
									JSONObject jsonErrorAsJSONObject = JSONObject.parse(jsonError.toString());
									jsonError = jsonErrorAsJSONObject;
								} catch (Exception e) {
									AppletLogger.logError( MessageDialog.class, methodName, e);
								}
							}
							// Checked in order: "globals", then "globals_id", then objects with
							// "number", and any other entry is shown with toString.
							if ( jsonError instanceof JSONObject && ((JSONObject) jsonError).containsKey(GLOBALS) ) {
								JSONArray globalJsonErrors = JSONUtil.getArray( (JSONObject)jsonError,GLOBALS);
								for (int j = 0; j < globalJsonErrors.size(); j++) {
									errorStrings += "\n" + globalJsonErrors.get(j).toString();
								}
							} else if ( jsonError instanceof JSONObject && ((JSONObject) jsonError).containsKey(GLOBALS_ID) ) {
								JSONArray globalJsonErrorIds = JSONUtil.getArray( (JSONObject)jsonError,GLOBALS_ID);
								for (int j = 0; j < globalJsonErrorIds.size(); j++) {
									errorStrings += "\n" + globalJsonErrorIds.get(j).toString();
								}
							} else if ( jsonError instanceof JSONObject && ((JSONObject) jsonError).containsKey(NEXUS_ERROR_FIELDS[0]) ) {
								JSONObject jsonErrorObject = (JSONObject)jsonError;
								StringBuffer sBuf = new StringBuffer();
									// For {"number":"E1","explanation":"X"}, this builds
									// "E1\nX\n"; a missing userResponse is skipped.
									for (int n = 0; n < NEXUS_ERROR_FIELDS.length; n++) {
										Object value = jsonErrorObject.get(NEXUS_ERROR_FIELDS[n]);
										if (value != null) {
											sBuf.append(value).append("\n");
										}
									}
								errorStrings += "\n" + sBuf.toString();
							} else {
								errorStrings += "\n" + jsonError.toString();
							}
						} catch (Exception e) {
							// A failure on one entry is logged and the loop goes on with the next
							// entry.
							AppletLogger.logError( MessageDialog.class, methodName, e);
						} 
					}
				}
				// An empty array still goes here, so the dialog shows the message followed by an
				// empty detail part.
				showErrorDialog(parentComponent, title, message, errorStrings);
			} else {
				// if the errors array is not available then show just the message
				showErrorDialog(parentComponent, title, message);
			}
		} else {
			// without an errors key show just the message
			showErrorDialog(parentComponent, title, message);
		}
	}

	private JOptionPane optionPane;

	public MessageDialog(Frame parent, String title) {
		// The true flag makes the dialog modal.
		super(parent, title, true);

		init();
	}

	public MessageDialog(Dialog parent, String title) {
		super(parent, title, true);

		init();
	}

	private void init() {
		// create a subclass of JOptionPane with word wrapping enabled
		optionPane = new JOptionPane() {
			@Override
			public int getMaxCharactersPerLineCount() {
				// Makes JOptionPane wrap message text at 80 characters per line.
				return 80;
			}
		};

		// allow the option pane to set the dialogs content pane
		getContentPane().add(optionPane);

		// listener for option pane events
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// close the dialog
				if (isVisible() && event.getSource() == optionPane
						&& event.getPropertyName().equals(JOptionPane.VALUE_PROPERTY)
						&& event.getNewValue() != null
						&& event.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
					setVisible(false);
				}
			}
		});
	}

	/**
	 * The message type selects the option pane's icon, for example the error icon for
	 * ERROR_MESSAGE.
	 */
	public void setMessage(int messageType, String message) {
		optionPane.setMessage(message);
		optionPane.setMessageType(messageType);
	}
}
