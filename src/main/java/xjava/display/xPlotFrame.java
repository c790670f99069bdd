package xjava.display;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The window of an {@link xPlot}.
 */
public class xPlotFrame extends JFrame {

 /** true: closing the window ends the program; false: closing only disposes the window */
 public boolean exitOnClose = false;

 /** line width, or dot size when bullets are plotted */
 int thick = 1;

 public xPlotFrame(String title) {
  super(title);
  setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  addWindowListener(new WindowAdapter() {
   public void windowClosing(WindowEvent e) {
    if( exitOnClose ) System.exit(0);
    dispose();
   }
  });
 }

 /** sets the line width, or the dot size when bullets are plotted */
 public void setThick(int thick) {
  this.thick = thick;
  repaint();
 }
}
