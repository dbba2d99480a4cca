package de.fentelix.screencam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Thread taking the screenshots  
 */
class CaptureThread extends Thread {

  // Defines if the capturing stops
  public boolean stopCapture = false;
  // The area to capture
  public int x1 = 0;
  public int x2 = 0;
  public int y1 = 0;
  public int y2 = 0;
  public CaptureScreenshots parent;
  public String dir = ".";
  public String tmpDir;
  // The scaling factor used to resize the created images
  public double scalingFactor = 0.5;
  // If the mouse pointer is shown in the screenshots
  public boolean showMousePointer = true;
  // Mutex used for synchronizing the threads
  public Object mutex = new Object();
  // Set when the user pressed the continue button
  public boolean continuePressed = false;
  // Name of the output file
  private String outFile = "screencam";

  /**
   * Any exception ends the thread after printing, and the window keeps whatever panels it was
   * showing.
   */
  public void run() {
    try {
      createScreenCast();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Captures until stopCapture is set, then rescales and waits for the continue button. It then
   * drops deleted frames and writes dir/screencam.mov.
   */
  public void createScreenCast() throws Exception {
    // init variables
    int imageWidth;
    int imageHeight;
    // The target size is fixed before capturing. A full 1920x1080 screen at 0.5 gives 960x540; a
    // region from 100/50 to 500/300 gives 200x125.
    if (x2==0) {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Dimension screenSize = toolkit.getScreenSize();
      imageWidth=(int)(screenSize.width*scalingFactor);
      imageHeight=(int)(screenSize.height*scalingFactor);
    } else {
      imageWidth=(int)((x2-x1)*scalingFactor);
      imageHeight=(int)((y2-y1)*scalingFactor);
    }
    // Count captured images
    int caputredImages=0;
    BufferedImage bufferedImage;
    File imageFile;
    // get temp dir (used for saving the screenshots)
    tmpDir = System.getProperty("java.io.tmpdir");
    // add system dependend filseparator
    if (!tmpDir.endsWith(File.separator)) {
      tmpDir+=File.separator;
    }
    // add subdir with current time 
    tmpDir+=System.currentTimeMillis();
    // create subdir
    new File(tmpDir).mkdir();
    // Used to process the created filenames 
    Vector inputFiles = new Vector(); 
    // Capture start
    long start=System.currentTimeMillis();
    // Capturing ... until the main window is restored
    while (!stopCapture) {
      caputredImages++;
      // create screenshot
      if (x2!=0) {
        bufferedImage = CaptureScreenshots.getScreenshot(x1,y1,x2,y2);
      } else {
        bufferedImage = CaptureScreenshots.getScreenshot();
      }
      if (showMousePointer) {
        // draw an arrow at the mouse position
        PointerInfo p = MouseInfo.getPointerInfo();
        int mouseX = p.getLocation().x;
        int mouseY = p.getLocation().y;
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.setColor(Color.red);
        int ax = 10;
        int small = 5;
        // Subtracting x1/y1 turns screen coordinates into image coordinates. The black triangle is
        // drawn first and the red one a pixel right and down, leaving a black edge.
        Polygon polygon1 = new Polygon(new int[] {mouseX-x1,mouseX+ax-x1,mouseX-x1,mouseX-x1},
                                       new int[] {mouseY-y1,mouseY+ax-y1,mouseY+ax+small-y1,mouseY-y1},4);
        Polygon polygon2 = new Polygon(new int[] {mouseX+1-x1,mouseX+ax+1-x1,mouseX+1-x1,mouseX+1-x1},
                                       new int[] {mouseY+1-y1,mouseY+ax+1-y1,mouseY+ax+small+1-y1,mouseY+1-y1},4);
        g2d.setColor(Color.black);
        g2d.fill(polygon1);
        g2d.setColor(Color.red);
        g2d.fill(polygon2);
        g2d.dispose();
      }
      // create output file
      String outFile=tmpDir+File.separator+System.currentTimeMillis()+".jpg";
      ImageIO.write(bufferedImage,"jpeg",new File(outFile));
      inputFiles.addElement(outFile);
    }
    // Whole seconds, truncated. A run under one second gives 0, and the printed rate becomes
    // Infinity. frames rounds images per elapsed second, so 30 images in 6000 ms give 5.
    int duration=(int)(System.currentTimeMillis()-start)/1000;
    System.out.println("Duration: "+duration+" sec");
    System.out.println("Images: "+caputredImages);
    System.out.println("Images per second: "+(float)caputredImages/(float)duration);
    // calculate frames per second
    int frames = Math.round((float)caputredImages*1000/(float)(System.currentTimeMillis()-start));
    // scale created images to imageWidth x imageHeight
    if (scalingFactor!=1) {
      // capturing finished - start scaling the created images
      System.out.print("Scaling images ");
      // show info and add progressbar
      JProgressBar pBar = new JProgressBar();
      // This pass runs only when the factor is not 1 (slider at 100). At 100 the frames keep their
      // captured size.
      pBar.setMaximum(inputFiles.size());
      parent.topPanel.add(new JLabel(CaptureScreenshots.translate("label.scalingimages")+" "));
      parent.topPanel.add(pBar);
      // show HTML content
      parent.showHtml("scaling.html");
      parent.frame.validate();
      parent.frame.pack();
      // start scaling
      int c=1;
      for (Enumeration e=inputFiles.elements() ; e.hasMoreElements() ;) {
        System.out.print(".");
        // update progrssbar
        pBar.setValue(c);
        // get filename
        String file = (String)e.nextElement();
        imageFile = new File(file);
        bufferedImage = ImageIO.read(imageFile);
        // scale image
        bufferedImage = CaptureScreenshots.scale(bufferedImage,imageWidth,imageHeight);
        // overwrite original file
        ImageIO.write(bufferedImage,"jpeg",imageFile);
        c++;
      }
      System.out.println();
      parent.topPanel.removeAll();
    }
    // add button to continue the process
    JButton contButton = new JButton(CaptureScreenshots.translate("button.continue"));
    contButton.setActionCommand("continue");
    contButton.addActionListener(parent);
    parent.topPanel.add(contButton);
    parent.showHtml("edit.html");
    // show captured info
    parent.centerPanel.add((new JLabel(CaptureScreenshots.translate("text.imagesize")+" "+imageWidth+"x"+imageHeight+" - "+
                                       CaptureScreenshots.translate("text.duration")+" "+duration+" "+CaptureScreenshots.translate("text.seconds")+" - "+
                                       CaptureScreenshots.translate("text.images")+" "+caputredImages+" - "+
                                       CaptureScreenshots.translate("text.fps")+" "+frames)));
    parent.frame.validate();
    parent.frame.pack();
    // view and edit created images
    ImageViewer imageViewer = new ImageViewer(CaptureScreenshots.translate("viewer.title.capturedimages"));
    // The viewer keeps this same vector, so images deleted there also disappear from inputFiles.
    imageViewer.showMultibleImages(inputFiles,true);
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screenSize = toolkit.getScreenSize();
    if (imageWidth<=(screenSize.width*3/4) && imageHeight<(screenSize.height*3/4)) { // full size preview window
      imageViewer.pack();
    } else { // preview image is still larger than my screen
      Dimension dim = new Dimension(screenSize.width*3/4,screenSize.height*3/4);
      imageViewer.pack();
      imageViewer.setPreferredSize(dim);  
    }
    imageViewer.centerOnScreen();
    imageViewer.setVisible(true);
    // wait until the user presses the continue button
    synchronized(mutex) {
      // Loops on the flag, so a wake-up before the button is pressed goes back to waiting.
      while (!continuePressed) {
        mutex.wait();
      }
    }
    imageViewer.setVisible(false);
    // delete old buttons from parent window
    parent.topPanel.removeAll();
    parent.centerPanel.removeAll();
    // remove entries whose files no longer exist
    int c=0;
    // Iterates a copy, so removals do not disturb the enumeration. c advances only for kept
    // entries, so it stays the index in the shrinking vector. For A, B, C with B gone: A is kept,
    // B is removed at 1, and C is then checked at 1.
    for (Enumeration e=((Vector)inputFiles.clone()).elements() ; e.hasMoreElements() ;) {
      String file = (String)e.nextElement();
      if (!new File(file).exists()) {
        inputFiles.remove(c);
      } else {
        c++;
      }
    }
    // show encoding info and progress periodically
    parent.topPanel.add(new JLabel(CaptureScreenshots.translate("label.encodingimages")+" "));
    JProgressBar pBar = new JProgressBar();
    pBar.setIndeterminate(true);
    parent.topPanel.add(pBar);
    // show HTML
    parent.showHtml("encode.html");
    parent.frame.validate();
    parent.frame.pack();
    // convert images to an array
    File[] files = new File[inputFiles.size()];
    c=0;
    for (Enumeration e=inputFiles.elements() ; e.hasMoreElements() ;) {
      files[c]=new File((String)e.nextElement());
      c++;
    }
    // encode the images and create the video
    MovieMaker movieMaker = new MovieMaker(imageWidth,imageHeight,frames,new File(dir+File.separator+outFile+".mov"),files);
    // The frames in tmpDir must survive until makeMovie returns; the directory is deleted only at
    // the very end.
    movieMaker.makeMovie();
    // try to create a .flv video to show this in a web page
    try {
      String cmd = "ffmpeg -y -r "+frames+" -i "+dir+File.separator+outFile+".mov "+dir+File.separator+outFile+".flv";
      System.out.println(cmd);
      // The argument array reaches ffmpeg without shell parsing, so spaces in dir stay within one
      // argument. exec returns without waiting, so the .flv may still be written after this method
      // ends. A missing ffmpeg throws IOException, which is caught below.
      Runtime.getRuntime().exec(new String[] {"ffmpeg","-y","-r",String.valueOf(frames),"-i",
                                              dir+File.separator+outFile+".mov",dir+File.separator+outFile+".flv"});
    } catch (Exception exc) {
      // ignore: ffmpeg is not available
      System.out.println("Ffmpeg not installed!");
    }
    // capture and encoding finished
    parent.topPanel.removeAll();
    // show label
    parent.topPanel.add(new JLabel(CaptureScreenshots.translate("text.finished"),new ImageIcon("images/ok.png"),JLabel.CENTER));
    parent.showHtml("finished.html");
    parent.frame.validate();
    parent.frame.pack();
    // delete temp dir
    CaptureScreenshots.deleteDirectory(new File(tmpDir));
  }
}
