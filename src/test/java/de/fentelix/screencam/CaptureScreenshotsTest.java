/*
 * Drives ScreenCam end to end under a real display: it builds CaptureScreenshots, moves the real
 * pointer with Robot, presses SPACE and runs action commands on the event thread, and answers the
 * folder chooser from a helper thread. Recording tests point java.io.tmpdir at a temporary folder
 * so the captured frames land there. They then search the written QuickTime file for box type
 * names after "moov" to check sample sizes, frame size and duration. ImageViewer deletion,
 * MovieMaker's frame rate and failure, and deleteDirectory are also tested directly, and every
 * test's windows are disposed afterwards.
 */
package de.fentelix.screencam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ScreenCam as a user runs it, driven through the program's own classes (run under a display)
 */
public class CaptureScreenshotsTest {

  /**
   * Read when the class loads, before any test changes the property, so closeWindows can put the
   * real value back.
   */
  private static final String TMP = System.getProperty("java.io.tmpdir");

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @After
  public void closeWindows() {
    // Recording tests redirect tmpdir to their frames folder; restoring it keeps later tests from
    // writing into a deleted temporary folder.
    System.setProperty("java.io.tmpdir",TMP);
    // Disposing every window keeps viewers and previews left over from one test from being matched
    // by window() in the next.
    for (Window w : Window.getWindows()) {
      w.dispose();
    }
  }

  @Test
  public void startOpensMainWindowWithBundleLabelsAndIntro() throws Exception {
    CaptureScreenshots app = new CaptureScreenshots();
    assertTrue(app.frame.isVisible());
    assertEquals("ScreenCam",app.frame.getTitle());
    assertEquals("Full screen",find(app.frame,JTextField.class).getText());
    assertTrue(find(app.frame,JEditorPane.class).getPage().toString().endsWith("html/en/intro.html"));
    // the record button: icon from images/ and tooltip from the bundle
    JButton record = button(app.frame,"");
    assertEquals(32,record.getIcon().getIconWidth());
    assertFalse(record.getToolTipText().isEmpty());
    // An unknown bundle key yields an empty string rather than an exception or the key itself.
    assertEquals("",CaptureScreenshots.translate("no.such.key"));
  }

  @Test
  public void htmlFollowsLanguageFolderAndLabelsFallBackToEnglish() throws Exception {
    // The French folder is created in the working directory and removed in finally, together with
    // the default locale, so other tests still see English.
    File fr = new File("html/fr");
    Locale locale = Locale.getDefault();
    try {
      fr.mkdir();
      Files.write(new File(fr,"intro.html").toPath(),"<html>Bonjour</html>".getBytes());
      Locale.setDefault(Locale.FRENCH);
      CaptureScreenshots app = new CaptureScreenshots();
      assertTrue(find(app.frame,JEditorPane.class).getPage().toString().endsWith("html/fr/intro.html"));
      assertEquals("ScreenCam",app.frame.getTitle());
    } finally {
      Locale.setDefault(locale);
      CaptureScreenshots.deleteDirectory(fr);
    }
  }

  @Test
  public void spaceMarksRegionAndResetsToFullScreen() throws Exception {
    CaptureScreenshots app = new CaptureScreenshots();
    JTextField range = find(app.frame,JTextField.class);
    // Each SPACE takes the pointer position as a corner: the first gives x1/y1, the second adds
    // x2/y2.
    space(app,100,120);
    assertEquals("x1/y1: 100/120",range.getText());
    space(app,300,260);
    assertEquals("x1/y1: 100/120 x2/y2: 300/260",range.getText());
    // a new first corner, then a second one left of it
    space(app,200,200);
    space(app,150,250);
    // The second corner at x=150 lies left of the first at x=200, so the region falls back to full
    // screen.
    assertEquals("Full screen",range.getText());
  }

  @Test
  public void previewShowsRegionShrunkBySliderAtMostThreeQuartersOfScreen() throws Exception {
    CaptureScreenshots app = new CaptureScreenshots();
    // while the window system is still busy with the new windows, it can leave the preview at its packed size
    new Robot().waitForIdle();
    Thread.sleep(1000);
    // full screen at 100% is larger than 3/4 of the screen
    find(app.frame,JSlider.class).setValue(100);
    act(app,"preview");
    JFrame preview = window("Preview");
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // At 100% the full-screen preview image is exactly the screen size.
    assertEquals(screen,iconSize(preview));
    // it answers with the packed size first
    Dimension limit = new Dimension(screen.width*3/4,screen.height*3/4);
    // Polls up to 50 times at 20 ms; for a 1920x1080 screen the window must settle at 1440x810.
    for (int i=0; i<50 && !limit.equals(preview.getSize()); i++) {
      Thread.sleep(20);
    }
    assertEquals(limit,preview.getSize());
    find(app.frame,JSlider.class).setValue(50);
    space(app,100,100);
    space(app,300,250);
    act(app,"preview");
    // The region 100/100 to 300/250 is 200x150, and at 50% the preview shows 100x75.
    assertEquals(new Dimension(100,75),iconSize(preview));
  }

  @Test
  public void recordReviewEncodeWritesKeptFramesToChosenFolder() throws Exception {
    File frames = temp.newFolder("frames");
    System.setProperty("java.io.tmpdir",frames.getPath());
    File out = temp.newFolder("out");
    CaptureScreenshots app = new CaptureScreenshots();
    space(app,100,100);
    space(app,300,250);
    chooseFolder(app,out);
    // Wall time of the whole record() call, compared later with the movie's duration.
    long recording = System.currentTimeMillis();
    Thread thread = record(app,120,150,5);
    recording = System.currentTimeMillis()-recording;
    JFrame viewer = window("Captured images");
    // delete the first frame in the viewer, and two frames that follow each other outside it
    SwingUtilities.invokeAndWait(() -> button(viewer,"Delete").doClick());
    // The capture writes into a single subfolder of frames; sorting by path makes indexes 1 and 2
    // two neighbouring files.
    File[] all = frames.listFiles()[0].listFiles();
    Arrays.sort(all);
    all[1].delete();
    all[2].delete();
    File[] kept = frames.listFiles()[0].listFiles();
    Arrays.sort(kept);
    // Sizes of the kept JPEG files, taken before encoding, must equal the movie's sample sizes one
    // for one.
    int[] keptSizes = new int[kept.length];
    for (int i=0; i<kept.length; i++) {
      keptSizes[i] = (int)kept[i].length();
    }
    act(app,"continue");
    // Waits at most a minute for the capture thread to encode and finish.
    thread.join(60000);
    // the movie holds the kept frames, in order, at the scaled size
    ByteBuffer stsz = box(new File(out,"screencam.mov"),"stsz");
    // Skips version and flags; the next int is a common sample size, where 0 means a per-sample
    // table follows the count.
    stsz.getInt();
    int same = stsz.getInt();
    int[] sizes = new int[stsz.getInt()];
    for (int i=0; i<sizes.length; i++) {
      sizes[i] = same!=0 ? same : stsz.getInt();
    }
    assertArrayEquals(keptSizes,sizes);
    ByteBuffer jpeg = box(new File(out,"screencam.mov"),"jpeg");
    // Skips 24 bytes of the sample description to reach width and height as 16-bit values.
    jpeg.position(jpeg.position()+24);
    // The same 200x150 region arrives in the movie as 100x75.
    assertEquals(new Dimension(100,75),new Dimension(jpeg.getShort(),jpeg.getShort()));
    // it plays as long as the recording took
    ByteBuffer mvhd = box(new File(out,"screencam.mov"),"mvhd");
    // Skips version, flags and two 32-bit times; the duration after the timescale becomes
    // milliseconds.
    mvhd.position(mvhd.position()+12);
    int timescale = mvhd.getInt();
    long played = mvhd.getInt()*1000L/timescale;
    // Allows 20% of the recording time as difference.
    assertEquals(recording,played,recording/5);
    // Encoding leaves nothing behind in the frames folder.
    assertEquals(0,frames.list().length);
  }

  @Test
  public void continuePressedBeforeReviewWaitsIsNotLost() throws Exception {
    File out = temp.newFolder("out");
    CaptureScreenshots app = new CaptureScreenshots();
    chooseFolder(app,out);
    Thread thread = record(app,120,120,0);
    // Polls until the Continue button exists in the main window, then presses it at once; the
    // thread must still end and the movie must have content.
    while (button(app.frame,"Continue")==null) {
      Thread.sleep(1);
    }
    act(app,"continue");
    thread.join(60000);
    assertFalse(thread.isAlive());
    assertTrue(new File(out,"screencam.mov").length()>0);
  }

  @Test
  public void fullScreenRecordingDrawsArrowAtPointerAndCloseDeletesFrames() throws Exception {
    File frames = temp.newFolder("frames");
    System.setProperty("java.io.tmpdir",frames.getPath());
    CaptureScreenshots app = new CaptureScreenshots();
    // a region that was reset to full screen
    space(app,400,400);
    // The second corner is above and left of the first, so the region resets to full screen.
    space(app,300,300);
    find(app.frame,JSlider.class).setValue(100);
    // dx 0 keeps the pointer at 1000/700 for the whole recording.
    record(app,1000,700,0);
    BufferedImage first = (BufferedImage)icon(window("Captured images")).getImage();
    // the red arrow starts one pixel right of and below the pointer
    int rgb = first.getRGB(1003,706);
    // Red above 150 and green below 100 counts as the red arrow; the hex colour is the failure
    // message.
    assertTrue(Integer.toHexString(rgb),(rgb>>16&0xff)>150 && (rgb>>8&0xff)<100);
    // Closing the main window removes the captured frames.
    app.windowClosing(null);
    assertEquals(0,frames.list().length);
  }

  @Test
  public void viewerDeleteShowsPreviousOrNewFirstImage() throws Exception {
    Vector images = new Vector();
    for (int i=1; i<=3; i++) {
      File f = temp.newFile(i+".jpg");
      // Squares of 10, 20 and 30 pixels, so the icon size tells which image is shown.
      ImageIO.write(new BufferedImage(i*10,i*10,BufferedImage.TYPE_INT_RGB),"jpeg",f);
      images.addElement(f.getPath());
    }
    ImageViewer viewer = new ImageViewer("t");
    viewer.showMultibleImages(images,true);
    JList list = find(viewer,JList.class);
    SwingUtilities.invokeAndWait(() -> {
      list.setSelectedIndex(2);
      button(viewer,"Delete").doClick();
    });
    assertFalse(new File(temp.getRoot(),"3.jpg").exists());
    // Deleting the last image selects the one before it, the 20x20 image.
    assertEquals(1,list.getSelectedIndex());
    assertEquals(new Dimension(20,20),iconSize(viewer));
    SwingUtilities.invokeAndWait(() -> {
      list.setSelectedIndex(0);
      button(viewer,"Delete").doClick();
    });
    assertEquals(0,list.getSelectedIndex());
    // After deleting the first, index 0 shows the former second image, also 20x20.
    assertEquals(new Dimension(20,20),iconSize(viewer));
    assertEquals(1,images.size());
    // nothing selected: nothing is deleted
    SwingUtilities.invokeAndWait(() -> {
      list.clearSelection();
      button(viewer,"Delete").doClick();
    });
    assertEquals(1,images.size());
    assertTrue(new File((String)images.get(0)).exists());
  }

  @Test
  public void movieMakerWritesFrameRateAndFailsForMissingImage() throws Exception {
    File[] files = new File[3];
    for (int i=0; i<files.length; i++) {
      files[i] = temp.newFile(i+".jpg");
      ImageIO.write(new BufferedImage(40,30,BufferedImage.TYPE_INT_RGB),"jpeg",files[i]);
    }
    File mov = new File(temp.getRoot(),"a.mov");
    // Five frames per second for three 40x30 images.
    new MovieMaker(40,30,5,mov,files).makeMovie();
    ByteBuffer mdhd = box(mov,"mdhd");
    int version = mdhd.get();
    // After the version byte, skips three flag bytes and two times: 64-bit in version 1 (3+16=19),
    // else 32-bit (3+8=11).
    mdhd.position(mdhd.position()+(version==1 ? 19 : 11));
    int timescale = mdhd.getInt();
    ByteBuffer stts = box(mov,"stts");
    // Skips version, flags and entry count to the first entry: 3 samples each lasting timescale/5,
    // e.g. 120 for a timescale of 600.
    stts.position(stts.position()+8);
    assertEquals(3,stts.getInt());
    assertEquals(timescale/5,stts.getInt());
    files[1].delete();
    // With the middle file gone a read fails and makeMovie throws IOException.
    assertThrows(IOException.class,() -> new MovieMaker(40,30,5,mov,files).makeMovie());
  }

  @Test
  public void deleteDirectoryRemovesNestedFolders() throws Exception {
    File root = temp.newFolder("a");
    new File(root,"b/c").mkdirs();
    new File(root,"b/c/f.jpg").createNewFile();
    new File(root,"g.jpg").createNewFile();
    assertTrue(CaptureScreenshots.deleteDirectory(root));
    assertFalse(root.exists());
  }

  // press SPACE in the main window with the pointer at x/y
  private void space(CaptureScreenshots app,int x,int y) throws Exception {
    new Robot().mouseMove(x,y);
    // The event is built by hand and passed straight to keyPressed on the event thread, so
    // keyboard focus does not matter.
    SwingUtilities.invokeAndWait(() -> app.keyPressed(
      new KeyEvent(app.frame,KeyEvent.KEY_PRESSED,System.currentTimeMillis(),0,KeyEvent.VK_SPACE,' ')));
  }

  private void act(CaptureScreenshots app,String command) throws Exception {
    SwingUtilities.invokeAndWait(() -> app.actionPerformed(new ActionEvent(app.frame,0,command)));
  }

  // the output-folder button, with the chooser answered by the folder
  private void chooseFolder(CaptureScreenshots app,File folder) throws Exception {
    // The chooser is searched for every 50 ms on its own thread, since act only returns once the
    // "dir" action has finished; approval goes through invokeLater.
    new Thread(() -> {
      try {
        JFileChooser chooser = null;
        while (chooser==null) {
          Thread.sleep(50);
          for (Window w : Window.getWindows()) {
            if (w.isShowing() && find(w,JFileChooser.class)!=null) {
              chooser = find(w,JFileChooser.class);
            }
          }
        }
        JFileChooser c = chooser;
        SwingUtilities.invokeLater(() -> {
          c.setSelectedFile(folder);
          c.approveSelection();
        });
      } catch (InterruptedException ex) {
      }
    }).start();
    act(app,"dir");
  }

  // record for a moment, the pointer going right from x/y by dx, then restore the main window as the user would
  private Thread record(CaptureScreenshots app,int x,int y,int dx) throws Exception {
    // Threads alive before recording, so the new CaptureThread can be told apart; null comes back
    // if none is found.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    Robot robot = new Robot();
    robot.mouseMove(x,y);
    act(app,"record");
    // Thirty 50 ms steps record for about one and a half seconds.
    for (int i=0; i<30; i++) {
      robot.mouseMove(x+i*dx,y);
      Thread.sleep(50);
    }
    app.windowDeiconified(null);
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof CaptureThread && !before.contains(t)) {
        return t;
      }
    }
    return null;
  }

  // the visible window with that title, once it is shown
  private JFrame window(String title) throws Exception {
    // Tries up to 600 times at 100 ms, about a minute, before failing.
    for (int i=0; i<600; i++) {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof JFrame && ((JFrame)w).getTitle().equals(title)) {
          return (JFrame)w;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no window "+title);
  }

  // the image a viewer shows
  private ImageIcon icon(JFrame viewer) {
    // The first label that has an icon is the displayed image.
    return (ImageIcon)find(viewer,JLabel.class,l -> l.getIcon()!=null).getIcon();
  }

  private Dimension iconSize(JFrame viewer) {
    return new Dimension(icon(viewer).getIconWidth(),icon(viewer).getIconHeight());
  }

  private <T> T find(Container c,Class<T> type) {
    return find(c,type,t -> true);
  }

  private JButton button(Container c,String text) {
    return find(c,JButton.class,b -> b.getText().equals(text));
  }

  // the first component of that type that matches
  private <T> T find(Container c,Class<T> type,Predicate<T> match) {
    // Depth-first: a matching child wins before anything inside it or after it.
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && match.test(type.cast(child))) {
        return type.cast(child);
      }
      T found = child instanceof Container ? find((Container)child,type,match) : null;
      if (found!=null) {
        return found;
      }
    }
    return null;
  }

  // the movie's bytes that follow the first box of that type in its header
  private ByteBuffer box(File mov,String type) throws Exception {
    byte[] data = Files.readAllBytes(mov.toPath());
    String text = new String(data,StandardCharsets.ISO_8859_1);
    // Latin-1 maps each byte to one char, so text indexes equal byte offsets; +4 skips the type
    // name, and the search starts at the first "moov".
    int at = text.indexOf(type,text.indexOf("moov"))+4;
    return ByteBuffer.wrap(data,at,data.length-at);
  }
}
