/*
 * Shows a non-modal dialog with a localized label above a 0–100 progress bar. Until real progress
 * arrives, a Swing timer moves the bar in steps of 2 so the user sees activity. The first update
 * call that carries a percentage stops that animation and takes over the bar. Texts are looked up
 * through the applet's messages, so the applet must be set before the components are built.
 */
package com.ibm.ecm.applets.versioning;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class ProgressDialog extends JDialog
{
   private Timer taskTimer = null;
   private JProgressBar progressBar = null;
   private JLabel fileLabel = null;
   private BaseApplet _applet = null;

   public ProgressDialog(Frame parent, int delay, BaseApplet applet, String title)
   {
      super(parent, false);
      // The applet has to be stored before initComponents, which reads the title text and the
      // locale helpers through getApplet.
      this._applet = applet;
      getApplet().getAppletUtils().setLocale(applet);
      initComponents(title);
      pack();
      this.taskTimer = new Timer(delay, new ActionListener()
      {
         long taskStartTime = System.currentTimeMillis();

         public void actionPerformed(ActionEvent evt)
         {
            // Advances by 2 on each tick and wraps: 96 becomes 98, then 100, and 100 stays in
            // range; the next tick gives 102, which exceeds the maximum and resets to 0, so the
            // bar cycles from 0 to 100.
            int oldValue = progressBar.getValue();
            int percentValue = oldValue + 2;

            if (percentValue > 100)
            {
               percentValue = 0;
            }

            progressBar.setValue(percentValue);
         }
      });
      // A zero initial delay makes the first step fire as soon as the timer starts, rather than
      // after one full delay.
      this.taskTimer.setInitialDelay(0);
      this.taskTimer.start();
   }

   public void update(String message, int percentValue, String fileName)
   {
      // Stopping the animation first keeps a later timer tick from overwriting the real percentage
      // set below.
      stopTimer();
      int oldValue = progressBar.getValue();
      if (percentValue != oldValue)
      {
         progressBar.setValue(percentValue);
      }
      fileLabel.setText(getApplet().getMessage(message, new String[] {
         fileName
      }));
   }

   /**
    * Changes only the label; the bar value and the timer are left as they are.
    */
   public void update(String message, String fileName)
   {
      fileLabel.setText(getApplet().getMessage(message, new String[] {
         fileName
      }));
   }

   /**
    * @return the applet
    */
   public BaseApplet getApplet()
   {
      return this._applet;
   }

   /**
    * @param applet
    *           the applet to set
    */
   public void setApplet(BaseApplet applet)
   {
      this._applet = applet;
   }

   public void startTimer()
   {
      if (this.taskTimer != null)
      {
         this.taskTimer.start();
      }
   }

   public void stopTimer()
   {
      if (this.taskTimer != null)
      {
         this.taskTimer.stop();
      }
   }

   /**
    * Resets the label and sets the bar to 0, but neither starts nor stops the timer.
    */
   public void init(String message)
   {
      fileLabel.setText(getApplet().getMessage(message));
      progressBar.setValue(0);
   }

   private void initComponents(String title)
   {
      setTitle(getApplet().getMessage(title));
      getContentPane().setLayout(new BorderLayout());
      progressBar = new JProgressBar();
      progressBar.setMinimum(0);
      progressBar.setMaximum(100);
      progressBar.setValue(progressBar.getMinimum());
      progressBar.setPreferredSize(new Dimension(220, 20));
      getApplet().getAppletUtils().setLocale(progressBar);
      getContentPane().add(progressBar, BorderLayout.SOUTH);
      fileLabel = new JLabel();
      fileLabel.setText(getApplet().getMessage(title));
      getApplet().getAppletUtils().setLocale(fileLabel);
      getContentPane().add(fileLabel, BorderLayout.NORTH);
   }
}
