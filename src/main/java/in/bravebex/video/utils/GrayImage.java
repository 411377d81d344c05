/*
 * Declares the GrayImage type with no fields or methods of its own.
 */
package in.bravebex.video.utils;

public class GrayImage {
}
