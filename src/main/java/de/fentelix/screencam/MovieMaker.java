package de.fentelix.screencam;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.media.Buffer;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * Encodes a list of JPEG images into a QuickTime movie (JMF)
 */
public class MovieMaker implements ControllerListener,DataSinkListener {

  private int width;
  private int height;
  private int frames;
  private File outFile;
  private File[] files;
  // Mutex used to wait for the processor and the data sink
  private Object waitSync = new Object();
  // Set by the listeners: JMF reported a failure / the whole movie is written
  private boolean failed = false;
  private boolean finished = false;
  // Lock for closing the processor: the listener and makeMovie may close it at the same time
  private Object closeSync = new Object();

  /**
   * Constructor
   * 
   * @param width int width of the images
   * @param height int height of the images
   * @param frames int frames per second
   * @param outFile File the .mov file
   * @param files File[] the JPEG images in their order
   */
  public MovieMaker(int width,int height,int frames,File outFile,File[] files) {
    this.width=width;
    this.height=height;
    this.frames=frames;
    this.outFile=outFile;
    this.files=files;
  }

  /**
   * Write the movie; returns when the whole movie is written
   * 
   * @throws Exception if JMF fails
   */
  public void makeMovie() throws Exception {
    Processor processor = Manager.createProcessor(new ImageDataSource());
    // The listener is needed before configure(), which returns at once. waitForState only wakes
    // when a controller event calls notifyAll.
    processor.addControllerListener(this);
    processor.configure();
    waitForState(processor,Processor.Configured);
    // QuickTime output, the images are passed on as JPEG
    processor.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.QUICKTIME));
    // ImageDataSource has exactly one stream, so the processor has exactly one track.
    TrackControl track = processor.getTrackControls()[0];
    Format[] formats = track.getSupportedFormats();
    // If no JPEG format is offered, setFormat is never called and the track keeps its default
    // format.
    for (int i=0; i<formats.length; i++) {
      if (formats[i].getEncoding().equals(VideoFormat.JPEG)) {
        track.setFormat(formats[i]);
        break;
      }
    }
    processor.realize();
    waitForState(processor,Processor.Realized);
    // write the processor's output to the file
    DataSink sink = Manager.createDataSink(processor.getDataOutput(),new MediaLocator(outFile.toURI().toURL()));
    sink.addDataSinkListener(this);
    sink.open();
    processor.start();
    sink.start();
    // wait until the data sink has written the end of the stream
    synchronized(waitSync) {
      // The loop also covers a listener that set the flag before this thread reached wait(), and
      // spurious wakeups.
      while (!finished && !failed) {
        waitSync.wait();
      }
    }
    // The processor may already be closed by controllerUpdate after end of media. closeSync keeps
    // the two close() calls from running at the same time.
    sink.close();
    synchronized(closeSync) {
      processor.close();
    }
    if (failed) {
      throw new IOException("Encoding failed: "+outFile);
    }
  }

  // wait until the processor is in the state (or failed)
  private void waitForState(Processor processor,int state) throws Exception {
    synchronized(waitSync) {
      // JMF states are ordered ints (Configured is less than Realized), so less than means the
      // state is not reached yet.
      while (processor.getState()<state && !failed) {
        waitSync.wait();
      }
    }
    if (failed) {
      // The sink does not exist yet at this point, so only the processor needs closing.
      processor.close();
      throw new IOException("Encoding failed: "+outFile);
    }
  }

  public void controllerUpdate(ControllerEvent e) {
    if (e instanceof EndOfMediaEvent) {
      // all images are processed: closing the processor ends the data sink's stream
      synchronized(closeSync) {
        e.getSourceController().close();
      }
    }
    synchronized(waitSync) {
      if (e instanceof ControllerErrorEvent) {
        failed=true;
      }
      // Notify on every event, not just errors, so waitForState re-checks getState() after each
      // transition.
      waitSync.notifyAll();
    }
  }

  public void dataSinkUpdate(DataSinkEvent e) {
    synchronized(waitSync) {
      if (e instanceof EndOfStreamEvent) {
        finished=true;
      } else if (e instanceof DataSinkErrorEvent) {
        failed=true;
      }
      waitSync.notifyAll();
    }
  }

  /**
   * Data source with one video track: the images
   */
  class ImageDataSource extends PullBufferDataSource {

    /**
     * The one stream is created once and returned on every call, so its read position next is kept
     * across reads.
     */
    private PullBufferStream[] streams = new PullBufferStream[] {new ImageStream()};

    public PullBufferStream[] getStreams() {
      return streams;
    }

    public String getContentType() {
      return ContentDescriptor.RAW;
    }

    public Time getDuration() {
      return DURATION_UNKNOWN;
    }

    public Object[] getControls() {
      return new Object[0];
    }

    public Object getControl(String type) {
      return null;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public void start() {
    }

    public void stop() {
    }
  }

  /**
   * Hands each image file on as one JPEG frame, then the end of media
   */
  class ImageStream implements PullBufferStream {

    /**
     * Built once per stream. The data length is NOT_SPECIFIED because each JPEG has its own size.
     * The frame rate is frames as a float, e.g. 5 gives 5.0 frames per second.
     */
    private VideoFormat format = new VideoFormat(VideoFormat.JPEG,new Dimension(width,height),
                                                 Format.NOT_SPECIFIED,Format.byteArray,(float)frames);
    // index of the next image
    private int next = 0;

    public void read(Buffer buf) {
      byte[] data = null;
      try {
        // An empty files array ends the stream on the first read.
        if (next<files.length) {
          data = Files.readAllBytes(files[next].toPath());
        }
      } catch (IOException ex) {
        // JMF ignores a failed read: end the stream, makeMovie throws
        ex.printStackTrace();
        synchronized(waitSync) {
          failed=true;
          waitSync.notifyAll();
        }
      }
      if (data==null) {
        // all images read (or a read failed): end of media
        buf.setEOM(true);
        buf.setOffset(0);
        buf.setLength(0);
        return;
      }
      buf.setData(data);
      buf.setOffset(0);
      buf.setLength(data.length);
      buf.setFormat(format);
      // Each JPEG frame stands alone, so every frame is marked as a key frame.
      buf.setFlags(buf.getFlags()|Buffer.FLAG_KEY_FRAME);
      // next only advances after a successful read, so after a failed read endOfStream() stays
      // false.
      next++;
    }

    public boolean willReadBlock() {
      return false;
    }

    public Format getFormat() {
      return format;
    }

    public ContentDescriptor getContentDescriptor() {
      return new ContentDescriptor(ContentDescriptor.RAW);
    }

    public long getContentLength() {
      return 0;
    }

    public boolean endOfStream() {
      // With 3 files this turns true after the third read.
      return next>=files.length;
    }

    public Object[] getControls() {
      return new Object[0];
    }

    public Object getControl(String type) {
      return null;
    }
  }
}
