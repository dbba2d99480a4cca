/*
 * Stand-in for the JDK's retired com.sun.image.codec.jpeg.ImageFormatException
 * (removed in Java 7, served by no registry). ScreenCam only names it in throws
 * clauses; like the original it is an unchecked exception.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
}
