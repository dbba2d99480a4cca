package de.fentelix.screencam;

import com.sun.image.codec.jpeg.ImageFormatException;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Simple screen capturing
 *
 * Requirements:
 * JPEG and JavaSE environment
 * Optional: FFMPEG to enable .flv video output
 *
 */
public class CaptureScreenshots implements WindowListener,KeyListener,ActionListener {

  // values: BufferedImage.TYPE_BYTE_GRAY,BufferedImage.TYPE_INT_ARGB,BufferedImage.TYPE_INT_RGB)
  public static int COLOUR_OUTPUT = BufferedImage.TYPE_INT_RGB;
  JFrame frame;
  JPanel topPanel;
  JPanel centerPanel;
  JPanel htmlPanel;
  private JSlider sliderScaling;
  private JTextField captureRange;
  private CaptureThread csThread;
  private JCheckBox showMouse;
  private JEditorPane htmlContent;
  private ImageViewer previewFrame;

  // placeholder for the translations
  private static ResourceBundle messages;

  /**
   * Builds and shows the main window. If the message bundle is missing entirely, getBundle throws
   * MissingResourceException, which main prints.
   */
  public CaptureScreenshots() throws IOException {
    // load translation
    messages = ResourceBundle.getBundle("de.fentelix.screencam.messages",Locale.getDefault());
    // set system look & feel (if not defined from commandline)
    if (System.getProperty("swing.defaultlaf")==null) {
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) {
        // ignore
      }
    }
    // init windows
    previewFrame = new ImageViewer(translate("viewer.title.preview"));
    // create a thread that is used to capture the screen
    csThread = new CaptureThread();
    // create main frame
    frame = new JFrame(translate("frame.title"));
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setLayout(new BoxLayout(frame.getContentPane(),BoxLayout.Y_AXIS));
    frame.addWindowListener(this);
    frame.setIconImage(Toolkit.getDefaultToolkit().getImage("images/framelogo.png"));
    // init slider for scaling the created images
    sliderScaling = new JSlider();
    // Range 10..100, snapping to the minor ticks. The scaling factor is therefore a multiple of
    // 0.05 between 0.10 and 1.00.
    sliderScaling.setMinimum(10);
    sliderScaling.setMaximum(100);
    sliderScaling.setMajorTickSpacing(20);
    sliderScaling.setMinorTickSpacing(5);
    sliderScaling.setPaintTicks(true);
    sliderScaling.setPaintLabels(true);
    sliderScaling.setSnapToTicks(true);
    sliderScaling.setValue(50);
    frame.addKeyListener(this);
    // Every focusable control shares this key listener, so space marks a corner whichever control
    // has focus.
    sliderScaling.addKeyListener(this);
    // init button
    JButton dirButton = new JButton(translate("button.outdir"));
    dirButton.setActionCommand("dir");
    dirButton.addActionListener(this);
    dirButton.addKeyListener(this);
    // add UI components
    topPanel = new JPanel();
    centerPanel = new JPanel();
    htmlPanel = new JPanel();
    topPanel.add(new JLabel(translate("label.scaling")));
    topPanel.add(sliderScaling);
    topPanel.add(dirButton);
    // init components
    centerPanel.add(new JLabel(translate("label.range")));
    captureRange = new JTextField(translate("text.fullscreen"));
    captureRange.setColumns(20);
    captureRange.setEditable(false);
    showMouse = new JCheckBox(translate("label.showmouse"),true);
    captureRange.addKeyListener(this);
    showMouse.addKeyListener(this);
    JButton previewButton = new JButton(translate("button.preview"));
    previewButton.setActionCommand("preview");
    previewButton.addActionListener(this);
    previewButton.addKeyListener(this);
    // add UI components
    centerPanel.add(captureRange);
    centerPanel.add(showMouse);
    centerPanel.add(previewButton);
    // start button with image
    JButton startRecordingButton = new JButton(new ImageIcon("images/record.png"));
    startRecordingButton.setToolTipText(translate("tooltip.startrecording"));
    startRecordingButton.setActionCommand("record");
    startRecordingButton.addActionListener(this);
    startRecordingButton.addKeyListener(this);
    centerPanel.add(startRecordingButton);
    // init html content panel with scrollbar
    htmlPanel.setLayout(new BorderLayout());
    htmlContent = new JEditorPane();
    htmlContent.setEditable(false);
    showHtml("intro.html");
    JScrollPane scroller = new JScrollPane(htmlContent);
    htmlPanel.add(scroller,BorderLayout.CENTER);
    // add UI components
    frame.getContentPane().add(topPanel);
    frame.getContentPane().add(centerPanel);
    frame.pack();
    // The first pack sizes the frame to the controls. Pinning that width and a height of 500
    // before adding the HTML panel keeps the page from dictating the frame size.
    frame.setPreferredSize(new Dimension(frame.getWidth(),500));
    frame.getContentPane().add(htmlPanel);
    frame.setVisible(true);
    frame.pack();
  }

  /**
   * Show a HTML page
   * 
   * @param htmlFile Name of HTML file
   * @throws IOException
   */
  public void showHtml(String htmlFile) throws IOException {
    // use language-specific HTML file
    String htmlLang = "en";
    String lang = Locale.getDefault().getLanguage();
    // The html/<lang> directory is used if it exists, otherwise English. For example, a German
    // locale with html/de present reads html/de/intro.html. Paths are relative to the working
    // directory.
    if (new File("html/"+lang).exists() && new File("html/"+lang).isDirectory()) {
      htmlLang=lang;
    }
    URL url = new File("html/"+htmlLang+"/"+htmlFile).toURI().toURL();
    // show HTML
    htmlContent.setPage(url);
  }

  /**
   * Translate a text
   * 
   * @param key String resource key name
   * @return String the translation or empty String if no translation was found
   */
  public static String translate(String key) {
    String value = "";
    try {
      // A missing key, or a call before the constructor has loaded the bundle, yields "" rather
      // than an exception.
      value = messages.getString(key);
    } catch (Exception ex) {
      // ignore
    }
    return value;
  }

  /**
   * Deletes all files and subdirectories under path and then path itself.
   * 
   * @param path File
   * @return boolean whether path itself was deleted
   */
  public static boolean deleteDirectory(File path) {
    if(path.exists()) {
      File[] files = path.listFiles();
      for (int i=0; i<files.length; i++) {
        if(files[i].isDirectory()) {
          deleteDirectory(files[i]);
        } else {
          files[i].delete();
        }
      }
    }
    // Returns false if path did not exist or if something inside could not be removed, since a
    // non-empty directory cannot be deleted.
    return(path.delete());
  }

  /**
   * Take a screenshot.
   * 
   * @param x1 int start x
   * @param y1 into start y
   * @param x2 into x end
   * @param y2 into y end
   * @return BufferedImage
   * @throws AWTException
   * @throws ImageFormatException
   * @throws IOException
   */
  public static BufferedImage getScreenshot(int x1,int y1,int x2,int y2) throws AWTException,ImageFormatException,IOException {
    // Width and height are end minus start. Equal coordinates give an empty rectangle, which Robot
    // rejects with IllegalArgumentException.
    Rectangle screenRect = new Rectangle(x1,y1,x2-x1,y2-y1);
    Robot robot = new Robot();
    BufferedImage image = robot.createScreenCapture(screenRect);
    return image;
  }

  /**
   * Take a full screenshot.
   * The this is the same as setting the range: x1=0,y1=0,x2=screenwidth,y2=screenheight
   * 
   * @return BufferedImage the screenshot
   * @throws AWTException
   * @throws ImageFormatException
   * @throws IOException
   */
  public static BufferedImage getScreenshot() throws AWTException,ImageFormatException,IOException {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screenSize = toolkit.getScreenSize();
    return getScreenshot(0,0,screenSize.width,screenSize.height);
  }

  /**
   * Scale an image to a new size
   * 
   * @param source BufferedImage
   * @param w Integer - new width
   * @param h Integer - new height
   * @return BufferedImage new scaled image
   */
  public static BufferedImage scale(BufferedImage source,int w,int h) {
    Image image = source.getScaledInstance(w,h,Image.SCALE_AREA_AVERAGING);
    // Every scaled image takes the pixel type in COLOUR_OUTPUT. Changing that field affects all
    // later scaling, including the capture thread's rescaling pass.
    BufferedImage result = new BufferedImage(w,h, COLOUR_OUTPUT);
    Graphics2D g = result.createGraphics();
    g.drawImage(image,0,0,null);
    g.dispose();
    return result;
  }

  /**
   * Shrink an image with a factor lower than 1
   * 
   * @param source BufferedImage
   * @param factor double 0.n
   * @return BufferedImage the new shrinked image
   */
  public static BufferedImage shrink(BufferedImage source,double factor) {
    // Sizes truncate toward zero, so 1366 wide at 0.35 gives 478. A factor of 0 would give a zero
    // size, which BufferedImage rejects; the slider keeps the factor at 0.10 or more.
    int w=(int)(source.getWidth()*factor);
    int h=(int)(source.getHeight()*factor);
    return scale(source,w,h);
  }

  /**
   * The program starts from here ...
   * 
   * @param args String
   */
  public static void main(String[] args) {
    try {
      new CaptureScreenshots();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void windowActivated(WindowEvent e) {
  }

  // Called if the window is closed
  public void windowClosed(WindowEvent e) {
  }

  // Called if the window is closing
  public void windowClosing(WindowEvent e) {
    // delete temp dir
    if (csThread!=null && csThread.tmpDir != null) {
      // tmpDir stays null until the capture thread has started, so closing earlier deletes
      // nothing. This listener runs before EXIT_ON_CLOSE ends the JVM.
      deleteDirectory(new File(csThread.tmpDir));
    }
  }

  public void windowDeactivated(WindowEvent e) {
  }

  // is called if the window is restored; stops a running capture
  public void windowDeiconified(WindowEvent e) {
    // Restoring the frame that the record action iconified is the only way to end capturing. The
    // thread checks stopCapture once per screenshot.
    if (csThread.isAlive() && !csThread.stopCapture) {
      System.out.println("Screen capture stopped!");
      csThread.stopCapture=true;
    }
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }

  public void keyPressed(KeyEvent e) {
    // Mark the region of capturing on the screen
    if (e.getKeyCode()==KeyEvent.VK_SPACE) {
      // The field text doubles as the selection state. Text that starts with "x1" and has no "y2"
      // means only the first corner is set, so this press sets the second. Any other text,
      // including a finished region, starts a new region.
      PointerInfo p = MouseInfo.getPointerInfo();
      // current mouse position
      int mouseX = p.getLocation().x;
      int mouseY = p.getLocation().y;
      // second click: x1/y1 already set
      if (captureRange.getText().indexOf("y2")==-1 && captureRange.getText().startsWith("x1")) {
        // check for valid x2/y2 click and set it
        if (mouseX>=csThread.x1 && mouseY>=csThread.y1) {
          // Accepted only when the second point is at or right of and below the first. For
          // example, 100/50 then 500/300 gives a 400x250 region. Any other position resets to full
          // screen.
          captureRange.setText(captureRange.getText()+" x2/y2: "+mouseX+"/"+mouseY);
          csThread.x2=mouseX;
          csThread.y2=mouseY;
        } else {
          // reset values
          csThread.x1=0;
          csThread.y1=0;
          csThread.x2=0;
          csThread.y2=0;
          captureRange.setText(translate("text.fullscreen"));
        }
      } else {
        // first click
        captureRange.setText("x1/y1: "+mouseX+"/"+mouseY);
        // x2 is reset to 0 because the preview and the capture thread read x2 == 0 as "full
        // screen". A half-marked region therefore captures the whole screen.
        csThread.x1=mouseX;
        csThread.y1=mouseY;
        // reset x2/y2
        csThread.x2=0;
        csThread.y2=0;
      }
      // Consuming the space key stops a focused button from also firing and the checkbox from
      // toggling.
      e.consume();
    }
  }

  public void keyReleased(KeyEvent arg0) {
  }

  public void keyTyped(KeyEvent arg0) {
  }

  // process actionevents
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("dir")) {
      JFileChooser chooser = new JFileChooser();
      chooser.setCurrentDirectory(new File(csThread.dir));
      chooser.setDialogTitle("Select directory...");
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int retval = chooser.showOpenDialog(frame);
      if (retval == JFileChooser.APPROVE_OPTION) {
        csThread.dir=chooser.getSelectedFile().getAbsolutePath();
      }
    }
    if (e.getActionCommand().equals("record")) {
      // minimize main window so the region is visible while capturing images
      frame.setState(JFrame.ICONIFIED);
      // do not capture image previews
      previewFrame.setVisible(false);
      System.out.println("Starting screen capture...");
      // set start values
      csThread.showMousePointer=showMouse.isSelected();
      // The thread updates this window's panels and routes its continue button here.
      csThread.parent=this;
      // convert the slider percentage to a factor
      csThread.scalingFactor = sliderScaling.getValue()/100f;
      
      // With the frame's key listener gone, space no longer changes the region once recording has
      // begun.
      frame.removeKeyListener(this);
      
      // delete buttons and sliders
      topPanel.removeAll();
      centerPanel.removeAll();
      // start capture the screen
      try {
        // A Thread can be started only once. The record button was removed above, so it cannot be
        // pressed again.
        csThread.start();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // event that continue the process on the CaptureThread
    if (e.getActionCommand().equals("continue")) {
      // Set under the same lock the capture thread waits on, so the flag change and its wake-up
      // cannot be missed.
      synchronized(csThread.mutex) {
        csThread.continuePressed=true;
        csThread.mutex.notifyAll();
      }
    }
    // preview/test the first screenshot
    if (e.getActionCommand().equals("preview")) {
      try {
        BufferedImage image;
        // use complete screen or a user defined region
        if (csThread.x2!=0) {
          // An x2 of 0 means no region was chosen, so the whole screen is used.
          image=getScreenshot(csThread.x1,csThread.y1,csThread.x2,csThread.y2);
        } else {
          image=getScreenshot();
        }
        // Scale from % to 0.n
        image=shrink(image,sliderScaling.getValue()/100f);
        // show image in a preview window
        previewFrame.setImage(image);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // A preview beyond three quarters of the screen is capped there and the rest is scrolled.
        // On a 1920x1080 screen the cap is 1440x810.
        if (image.getWidth()<=(screenSize.width*3/4) && image.getHeight()<(screenSize.height*3/4)) {
          previewFrame.pack();
        } else { // preview image is still larger than my screen
          Dimension dim = new Dimension(screenSize.width*3/4,screenSize.height*3/4);
          previewFrame.pack();
          previewFrame.setSize(dim);  
        }
        previewFrame.centerOnScreen();
        previewFrame.setVisible(true);
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }
}
