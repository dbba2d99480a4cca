package de.fentelix.screencam;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A simple image viewer to show a single or a list of images
 */
public class ImageViewer extends JFrame implements ListSelectionListener,ActionListener {

  private JLabel imageLabel;
  private Vector images;
  private JList list;
  private DefaultListModel model;
  private JLabel infoLabel;

  /**
   * Constructor
   * 
   * @param title String the frame title
   * @throws IOException
   */
  public ImageViewer(String title) throws IOException {
    super(title);
    setIconImage(Toolkit.getDefaultToolkit().getImage("images/framelogo.png"));
    imageLabel = new JLabel();
    setLayout(new BorderLayout());
    // add image to scrollable panel
    JScrollPane scroller = new JScrollPane(imageLabel);
    getContentPane().add(scroller,BorderLayout.CENTER);
    // show image infos
    infoLabel = new JLabel("",JLabel.CENTER);
    infoLabel.setBorder(BorderFactory.createEtchedBorder());
    getContentPane().add(infoLabel,BorderLayout.NORTH);
  }

  /**
   * Show multible images
   * 
   * @param vect Vector the images
   * @param deleteOption boolean show a delete button or not
   * @throws IOException
   */
  public void showMultibleImages(Vector vect, boolean deleteOption) throws IOException {
    // The vector is kept, not copied, so a deletion here also removes the entry from the caller's
    // list.
    images = vect;
    // add list model for all images
    model = new DefaultListModel();
    list = new JList(model);
    list.getSelectionModel().addListSelectionListener(this);
    // add scrollable list to window
    JScrollPane scroller = new JScrollPane(list);
    getContentPane().add(scroller,BorderLayout.WEST);
    // add image labels to list
    for (int i=0; i<images.size(); i++) {
      // Labels carry the position at creation and are not renumbered after a delete.
      model.addElement(" "+CaptureScreenshots.translate("viewer.label.image")+" "+i+" ");
    }
    // show first image
    if (list.getModel().getSize() > 0) {
      // Selecting index 0 already fires valueChanged, which loads image 0.
      list.setSelectedIndex(0);
      setImage(ImageIO.read(new File((String) images.get(0))));
    }
    // add delete button
    if (deleteOption) {
      JButton deleteButton = new JButton(CaptureScreenshots.translate("viewer.button.delete"));
      deleteButton.addActionListener(this);
      getContentPane().add(deleteButton,BorderLayout.SOUTH);
    }
    pack();
  }

  /**
   * Set an image to prview
   * 
   * @param image BufferedImage
   */
  public void setImage(BufferedImage image) {
    ImageIcon icon = new ImageIcon(image);
    imageLabel.setIcon(icon);
    infoLabel.setText(CaptureScreenshots.translate("viewer.text.imagesize")+
                      " "+image.getWidth()+"x"+image.getHeight());
  }

  /**
   * Set an image to prview
   * 
   * @param file File
   * @throws IOException
   */
  public void setImage(File file) throws IOException {
    BufferedImage image = ImageIO.read(file);
    setImage(image);
  }

  /**
   * Center window on screen
   */
  public void centerOnScreen() {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screenSize = toolkit.getScreenSize();
    // Uses the current size, so call this after pack or setSize. An 800x600 window on 1920x1080
    // goes to 560/240.
    setLocation(screenSize.width/2-getWidth()/2,screenSize.height/2-getHeight()/2);
  }

  public void valueChanged(ListSelectionEvent e) {
    int index = list.getSelectedIndex();
    // The index is -1 when the selection is cleared, for example while an entry is removed.
    if (index == -1) {
      return;
    }
    try {
      setImage(new File((String) images.get(index)));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void actionPerformed(ActionEvent e) {
    int index = list.getSelectedIndex();
    if (index == -1) {
      return;
    }
    // delete file and remove from array
    new File((String)images.get(index)).delete();
    // images and model must be removed at the same index to stay aligned. The previous entry, or
    // the new first one, is then shown. When the last image is deleted, images.get(0) throws and
    // is only printed.
    images.remove(index);
    model.remove(index);
    if (index==0) {
      // Select the new image 0
      list.setSelectedIndex(0);
      // show the new selected image
      try {
        setImage(new File((String) images.get(0)));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else if (index>0) {
      // select the previus image element (index-1) and preview the image
      list.setSelectedIndex(index-1);
      try {
        setImage(new File((String) images.get(index-1)));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
