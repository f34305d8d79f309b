/*
 * Modal Swing dialog for viewing, editing, testing or removing the proxy settings held by the
 * shared ProxyConfig instance. The constructor builds the components at fixed positions, fills
 * them from the stored settings and shows the dialog. Because the dialog is modal, the constructor
 * returns only after it closes. Save validates host and port, writes every field into the shared
 * instance, flushes it and tests the server connection, closing only when that test returns true.
 * Delete removes the stored keys and closes, and Cancel closes without writing anything.
 */
package com.wellarel.fastdraw.proxy;

import com.wellarel.fastdraw.updater.HttpDownloader;
import com.wellarel.fastdraw.updater.UpdaterStrings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProxyPrompt extends JDialog {

	private JLabel lblInfo;
	private JLabel lblProxyHost;
	private JLabel lblProxyPort;
	private JLabel lblProxyUser;
	private JLabel lblProxyPassword;
	private JLabel lblProxyDomain;

	private JTextField txtProxyHost;
	private JTextField txtProxyPort;
	private JTextField txtProxyUser;
	/**
	 * Declared as JTextField but holds a JPasswordField, so getText reads the password as a
	 * String.
	 */
	private JTextField txtProxyPassword;
	private JTextField txtProxyDomain;

	private JCheckBox chkUseTrustAll;

	private JButton btnOK;
	private JButton btnCancel;
	private JButton btnDelete;

	private JPanel contentPane;

	public ProxyPrompt() {
		// Modality must be set before setVisible, which then blocks until the dialog is disposed.
		setModal(true);
		create();
		setVisible(true);
	}

	private void create() {
		lblInfo = new JLabel();
		lblProxyHost = new JLabel(UpdaterStrings.getString("proxy.address"));
		lblProxyPort = new JLabel(UpdaterStrings.getString("proxy.port.no"));
		lblProxyUser = new JLabel(UpdaterStrings.getString("username"));
		lblProxyPassword = new JLabel(UpdaterStrings.getString("password"));
		lblProxyDomain = new JLabel(UpdaterStrings.getString("proxy.domain"));

		lblInfo.setText(UpdaterStrings.getString("proxy.dialog.explanation"));

		txtProxyHost = new JTextField();
		txtProxyPort = new JTextField();
		txtProxyUser = new JTextField();
		txtProxyPassword = new JPasswordField();
		txtProxyDomain = new JTextField();

		chkUseTrustAll = new JCheckBox(UpdaterStrings.getString("proxy.trust.all"));

		btnOK = new JButton(UpdaterStrings.getString("save"));
		btnDelete = new JButton(UpdaterStrings.getString("delete"));
		btnCancel = new JButton(UpdaterStrings.getString("cancel"));

		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnOK_actionPerformed(e);
			}
		});

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnCancel_actionPerformed(e);
			}
		});

		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnDelete_actionPerformed(e);
			}
		});

		contentPane = (JPanel) getContentPane();
		// With no layout manager, each component appears only where addComponent's explicit bounds
		// put it.
		contentPane.setLayout(null);

		// Constants for sizing and position of components:
		final int col1Left = 20;
		final int col2Left = 120;
		final int rowHeight = 18;

		final int infoTop = 10;
		final int infoHeight = 150;

		// The info area is 10 + 150 + 10 = 170, buttonTop is 320, and formHeight is 320 + 25 + 50
		// = 395.
		final int tableTop = infoTop + infoHeight + 10;

		final int buttonTop = tableTop + 150;
		final int buttonHeight = 25;

		final int formWidth = 450;
		final int formHeight = buttonTop + buttonHeight + 50;

		// Arguments are x then y, so the label sits at x 25, y 10, sized 400 by 150.
		addComponent(contentPane, lblInfo, infoTop + 15, 10, 400, infoHeight);

		// Add controls into the table
		addComponent(contentPane, lblProxyHost, col1Left, tableTop + 10, 100, rowHeight);
		addComponent(contentPane, lblProxyPort, col1Left, tableTop + 30, 100, rowHeight);
		addComponent(contentPane, lblProxyUser, col1Left, tableTop + 50, 100, rowHeight);
		// The domain row is indented by 20 for the label and 40 for the field, under the user row.
		addComponent(contentPane, lblProxyDomain, col1Left + 20, tableTop + 70, 100, rowHeight);
		addComponent(contentPane, lblProxyPassword, col1Left, tableTop + 90, 100, rowHeight);

		addComponent(contentPane, txtProxyHost, col2Left, tableTop + 10, 300, rowHeight);
		addComponent(contentPane, txtProxyPort, col2Left, tableTop + 30, 50, rowHeight);
		addComponent(contentPane, txtProxyUser, col2Left, tableTop + 50, 150, rowHeight);
		addComponent(contentPane, txtProxyDomain, col2Left + 40, tableTop + 70, 110, rowHeight);
		addComponent(contentPane, txtProxyPassword, col2Left, tableTop + 90, 150, rowHeight);

		// Trust All checkbox
		addComponent(contentPane, chkUseTrustAll, col1Left, tableTop + 110, 400, rowHeight);

		// Add Buttons
		addComponent(contentPane, btnOK, 50, buttonTop, 100, buttonHeight);
		addComponent(contentPane, btnDelete, 175, buttonTop, 100, buttonHeight);
		addComponent(contentPane, btnCancel, 300, buttonTop, 100, buttonHeight);

		// Fields are filled only after all components exist and before the dialog is sized and
		// shown.
		initializeProxySettings();

		setTitle(UpdaterStrings.getString("proxy.dialog.title"));
		setSize(new Dimension(formWidth, formHeight));
		setLocationRelativeTo(null);
		setResizable(true);
	}

	/*
	 * populates the fields with the proxy settings
	 */
	private void initializeProxySettings() {
		IProxyInfo proxy = ProxyConfig.getProxyInfo();
		txtProxyHost.setText(proxy.getProxyHost());
		txtProxyPort.setText(proxy.getProxyPort());
		// Domain and password are shown only with a non-empty user, matching how the save handler
		// blanks all three together.
		if (proxy.getProxyUser() != null && !proxy.getProxyUser().equals("")) {
			txtProxyUser.setText(proxy.getProxyUser());
			txtProxyDomain.setText(proxy.getProxyDomain());
			txtProxyPassword.setText(proxy.getProxyPassword());
		}

		chkUseTrustAll.setSelected(proxy.getTrustAll());
	}

	/*
	 * Called when the user wants to save proxy settings and test the
	 * connection.
	 */
	private void btnOK_actionPerformed(ActionEvent e) {

		if (validateFields()) {

			// save settings
			IProxyInfo proxy = ProxyConfig.getProxyInfo();
			// Blank host and port pass validation, and empty strings are stored for both.
			proxy.setProxyHost(txtProxyHost.getText().trim());
			proxy.setProxyPort(txtProxyPort.getText().trim());

			// only keep user/name password if there is a username
			if (txtProxyUser.getText() != null && !txtProxyUser.getText().equals("")) {
				// The emptiness check uses the untrimmed text, so a user made only of spaces takes
				// this branch and stores "".
				proxy.setProxyUser(txtProxyUser.getText().trim());
				proxy.setProxyDomain(txtProxyDomain.getText().trim());
				proxy.setProxyPassword(txtProxyPassword.getText().trim());

			} else {
				// Stores empty strings rather than removing the keys, so the getters return "" and
				// applyProxySettings skips credentials.
				proxy.setProxyUser("");
				proxy.setProxyDomain("");
				proxy.setProxyPassword("");
			}
			proxy.setTrustAll(chkUseTrustAll.isSelected());
			// The flush happens before the test, so the new values stay stored even when the test
			// fails.
			proxy.save();

			// try to connect to the server
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// On failure the dialog stays open for corrections; the cursor is reset on both
			// branches.
			if (HttpDownloader.TestServerConnection(this, false, true)) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				this.dispose();
			} else {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(this, UpdaterStrings.getString("the.proxy.information.did.not.work"));
			}
		}
	}

	/*
	 * Validates user input. The validation only checks whether certain field is
	 * valid or not.
	 * 
	 * @return: true if the fields are valid, otherwise false
	 */
	private boolean validateFields() {
		StringBuilder strMessage = new StringBuilder();
		boolean hasHost = !txtProxyHost.getText().trim().equals("");
		boolean hasPort = !txtProxyPort.getText().trim().equals("");

		// Both fields empty counts as valid. Host "proxy" with port "" gives one message. Host ""
		// with port "abc" gives both the host-required and must-be-number messages.
		if (hasHost || hasPort) {
			if (!hasHost)
				strMessage.append("\n").append(UpdaterStrings.getString("proxy.host.is.required"));
			if (!hasPort) {
				strMessage.append("\n").append(UpdaterStrings.getString("proxy.port.is.required"));
			} else {
				try {
					// This only checks that the text parses as an int, so "70000" or "-1" passes.
					Integer.valueOf(txtProxyPort.getText().trim()).intValue();
				} catch (NumberFormatException nfe) {
					strMessage.append("\n").append(UpdaterStrings.getString("proxy.port.must.be.number"));
				}
			}
		}

		// All messages are collected, each starting on a new line, and shown in a single dialog.
		if (strMessage.length() > 0) {
			JOptionPane.showMessageDialog(this, strMessage.toString());
			return false;
		} else
			return true;
	}

	private void btnCancel_actionPerformed(ActionEvent e) {
		this.dispose();
	}

	/*
	 * Deletes the proxy information
	 */
	private void btnDelete_actionPerformed(ActionEvent e) {
		IProxyInfo proxy = ProxyConfig.getProxyInfo();
		// Closes without calling save and without testing a connection.
		proxy.delete();
		this.dispose();
	}

	private void addComponent(Container container, Component c, int x, int y, int width, int height) {
		c.setBounds(x, y, width, height);
		container.add(c);
	}

	public static void main(String[] args) {
		// Runs the dialog on its own; the call returns when the modal dialog is closed.
		new ProxyPrompt();
	}

}
